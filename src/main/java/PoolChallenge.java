import com.jalderia.bsmenu2lite.nokiaseries60.BSMenu;

import java.io.IOException;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

public class PoolChallenge extends BSMenu implements CommandListener {

	/**
	 * The game canvas is the one passed to the superclass constructor, so this cast holds as long
	 * as the constructor keeps passing a BallPoolCanvas.
	 */
	private BallPoolCanvas game = (BallPoolCanvas)super.canvas;
	private List countList, sideList; // The menu lists for player count and side selection.
	
	public static boolean autoSelect = false; // When set, the side and player count prompts are skipped.

	public PoolChallenge() {
		super(new BallPoolCanvas(), true, false, new int[] { 0xffffff, 0 });
	}
	
	public void onLoaded(Gauge progress) {
		// Remove the item strings[31] from the main menu items.
		super.mainItems = removeItem(super.mainItems, super.strings[31]);
	}
	
	public void commandAction(Command c, Displayable d) {
		// Only the main list entry strings[15] is intercepted; every other main menu choice falls
		// through to the superclass handler.
		if(d == super.mainList && c == List.SELECT_COMMAND && super.mainList.getString(super.mainList.getSelectedIndex()).equals(super.strings[15])) {
			if(autoSelect) {
				super.commandAction(List.SELECT_COMMAND, super.mainList);
			} else {
				// Display the player count selection menu.
				countList = new List(super.canvas.texts[0], List.IMPLICIT, new String[] { super.canvas.texts[1], super.canvas.texts[2] }, null);
				countList.setCommandListener(this);
				super.display.setCurrent(countList);
			}
		} else if(d == countList && c == List.SELECT_COMMAND) {
			try {
				// Both coin images must load or no side list is shown; an IOException leaves the
				// count list on screen.
				sideList = new List(super.canvas.texts[3], List.IMPLICIT, new String[] { super.canvas.texts[4], super.canvas.texts[5] }, new Image[] { Image.createImage("/CoinHeadsSmall.png"), Image.createImage("/CoinTailsSmall.png") });
				sideList.setCommandListener(this);
				super.display.setCurrent(sideList);
			} catch (IOException e) {}
		} else if(d == sideList && c == List.SELECT_COMMAND) {
			// Start the game with the selected side and number of players.
			game.startGame(sideList.getSelectedIndex(), countList.getSelectedIndex() + 1);
		} else {
			// The canvas exit command is routed through the main menu select path rather than the
			// superclass handling of an arbitrary command.
			if(c == game.exitCommand) {
				// Return to the main menu when the game canvas issues its exit command.
				super.commandAction(List.SELECT_COMMAND, super.mainList);
			} else
				super.commandAction(c, d);
		}
	}
}
