import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

/** Asks for the player's name for a score that made the top five, then shows the menu's list. */
class ResultScreen extends TextBox implements CommandListener {
	private final int score;

	ResultScreen(int score) {
		super("top score " + score + ", your name:", MainCanvas.playerName, 12, TextField.ANY);
		this.score = score;
		addCommand(new Command("ok", Command.OK, 1));
		setCommandListener(this);
	}

	public void commandAction(Command c, Displayable d) {
		MainCanvas menu = GameMidlet.mainCanvas;
		MainCanvas.playerName = getString();
		menu.addTopScore(MainCanvas.playerName, score);
		menu.sortTopScores();
		menu.saveTopScores();
		// the menu's state, STATE_TOP_SCORE_LOAD, then loads the top-score list
		Display.getDisplay(GameMidlet.instance).setCurrent(menu);
	}
}
