/*
 * Drives the menu screens of a MIDlet game built around a BSCanvas: it loads text, fonts, saved
 * settings and splash images, builds the main and options lists, and handles their commands in
 * commandAction. The constructor shows a loading progress form at once, before the strings table
 * exists; loadResources fills that table and then shows either the splash or the main menu. Each
 * screen has a show method that builds a fresh Displayable with this as listener, and a hide
 * method that empties and drops it. Menu actions are matched by label text against the strings
 * table, and toggles swap labels inside mainItems and optionsItems. Settings persist in the
 * "Settings" record store, written in destroyApp and read back in loadResources.
 */
package com.jalderia.bsmenu2lite.nokiaseries60;

import com.nokia.mid.sound.Sound;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.List;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public class BSMenu extends MIDlet implements CommandListener
{

    private static final boolean isDebug = false;
    public Display display;
    public BSCanvas canvas;
    public String strings[];
    public Font titleFont;
    public Font bodyFont;
    public List mainList;
    public String mainItems[];
    /**
     * Which list opened the current result or question screen; it is compared with mainMenuId and
     * optionsMenuId so Back and Done return to that list.
     */
    public int currentMenu;
    public int mainMenuId;
    public BSCanvas infoCanvas;
    /**
     * Best score so far. It is read from and written to the "Settings" record and replaced when a
     * finished game beats it.
     */
    public int score;
    /**
     * Created lazily in showInfo and played by the canvas when a new best score is reached.
     */
    public Object sound;
    public BSCanvas splashCanvas;
    /**
     * Ids passed to the splash canvas alongside the images; loadResources grows this array in step
     * with the image array.
     */
    public int imageIds[];
    public int exitMenuId;
    public BSCanvas progressCanvas;
    public Form form;
    public Gauge gauge;
    public Form resultForm;
    public Command backCommand;
    public Form questionForm;
    public String questionTexts[];
    public Command nextCommand;
    public Command doneCommand;
    public int questionIndex;
    public List selectionList;
    public String selectionItems[];
    public Command selectCommand;
    /**
     * Chosen entry of the selection list. It is stored as one byte in the settings record and
     * preselected the next time the list opens.
     */
    public int selectedIndex;
    public List optionsList;
    public String optionsItems[];
    public Command optionsBackCommand;
    public int optionsMenuId;
    /**
     * Whether the first toggle entry is offered at all. The toggle's current value lives in
     * canvas.optionOne.
     */
    public boolean optionOneEnabled;
    public boolean optionTwoEnabled;
    public String helpText;
    
    /**
     * Reads record id 1 of the named store, which is the single record saveRecord writes. On any
     * failure it closes the store if it was opened and deletes the store, so a damaged settings
     * store is discarded. It then returns null, and the caller falls back to defaults.
     */
    protected byte[] loadRecord(String s)
    {
    	RecordStore recordstore = null;
        byte data[] = null;
        try
        {
            recordstore = RecordStore.openRecordStore(s, false);
            data = recordstore.getRecord(1);
            recordstore.closeRecordStore();
        }
        catch(Exception exception)
        {
            try
            {
                if(recordstore != null)
                {
                	recordstore.closeRecordStore();
                }
            }
            catch(Exception ignored)
            {
            }
            try
            {
            	RecordStore.deleteRecordStore(s);
            }
            catch(Exception ignored)
            {
            }
        }
        return data;
    }
    	
	/**
	 * Deleting any old store first means the new store holds exactly one record, with id 1, which
	 * is the id loadRecord reads. On failure a partly written store is deleted and false is
	 * returned.
	 */
	protected boolean saveRecord(String s, byte data[])
    {
        RecordStore recordstore = null;
        boolean flag = false;
        try
        {
        	RecordStore.deleteRecordStore(s);
        }
        catch(Exception ignored) 
        {
        }
        try
        {
            recordstore = RecordStore.openRecordStore(s, true);
            recordstore.addRecord(data, 0, data.length);
            recordstore.closeRecordStore();
            flag = true;
        }
        catch(Exception exception)
        {
            try
            {
                if(recordstore != null)
                {
                	recordstore.closeRecordStore();
                }
            }
            catch(Exception ignored)
            {
            }
            try
            {
            	RecordStore.deleteRecordStore(s);
            }
            catch(Exception ignored)
            {
            	
            }
        }
        return flag;
    }
	
    public void startApp()
    {
    }

    public void pauseApp()
    {
    }

    /**
     * Deactivates the canvas, then saves four values in the order loadResources reads them: an int
     * score, a byte selection index, and two booleans. writeByte keeps only the low 8 bits and
     * readByte sign-extends, so indices 0 to 127 round-trip unchanged. Save errors are ignored so
     * notifyDestroyed is still reached.
     */
    public void destroyApp(boolean unconditional)
    {
        canvas.setActive(false);
        try
        {
            ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
            DataOutputStream dataoutputstream = new DataOutputStream(bytearrayoutputstream);
            dataoutputstream.writeInt(score); //Highscore
            dataoutputstream.writeByte(selectedIndex);
            dataoutputstream.writeBoolean(canvas.optionOne);
            dataoutputstream.writeBoolean(canvas.optionTwo);
            byte data[] = bytearrayoutputstream.toByteArray();
            saveRecord("Settings", data);
            dataoutputstream.close();
        }
        catch(Exception ignored)
        {
        	
        }
        notifyDestroyed();
    }

    public Command makeCancelCommand(String s)
    {
        return new Command(s, Command.CANCEL, 1);
    }

    public Command makeOkCommand(String s)
    {
        return new Command(s, Command.OK, 1);
    }

    /**
     * Dispatches on the command object and the source screen. For list selections it compares the
     * chosen label with strings entries, because the lists are built from mainItems and
     * optionsItems, which hold those same strings. Several branches apply only to mainList or only
     * to optionsList.
     */
    public void commandAction(Command command, Displayable displayable)
    {
        if(command == List.SELECT_COMMAND && displayable == selectionList)
        {
            selectedIndex = selectionList.getSelectedIndex();
            // The progress form must become current before the menu and selection screens are
            // discarded.
            showProgress(strings[7], BSCanvas.MODE_NEW_GAME); //canvas type
            hideMainMenu();
            hideSelection();
        } else
        if(command == selectCommand)
        {
            showMainMenu();
            hideSelection();
        } else
        if(command == List.SELECT_COMMAND && (displayable == mainList || displayable == optionsList))
        {
            // Remembered so a later Back or Done on a result or question form returns to the list
            // that opened it.
            if(displayable == mainList)
            {
                currentMenu = mainMenuId; //mainMenu
            } else
            if(displayable == optionsList)
            {
                currentMenu = optionsMenuId; //OptionsMenu
            }
            List list = (List)displayable;
            if(list.getString(list.getSelectedIndex()).equals(strings[15]) && list == mainList)
            {
                if(selectionItems.length > 0)
                {
                    showSelection();
                } else
                {
                    showProgress(strings[7], BSCanvas.MODE_NEW_GAME);
                }
            } else
            if(list.getString(list.getSelectedIndex()).equals(strings[1]) && list == mainList)
            {
                showProgress(strings[7], BSCanvas.MODE_CONTINUE);
            } else
            if(list.getString(list.getSelectedIndex()).equals(strings[27]))
            {
                // A toggle shows the action it will perform. Choosing strings[27] turns the option
                // on and relabels the entry strings[26] in both arrays, so either menu shows the
                // new state the next time it is built.
                canvas.optionOne = true;
                replaceItem(mainItems, strings[27], strings[26]);
                replaceItem(optionsItems, strings[27], strings[26]);
                showResult(strings[11], strings[25]);
            } else
            if(list.getString(list.getSelectedIndex()).equals(strings[26]))
            {
                canvas.optionOne = false;
                replaceItem(mainItems, strings[26], strings[27]);
                replaceItem(optionsItems, strings[26], strings[27]);
                showResult(strings[11], strings[24]);
            } else
            if(list.getString(list.getSelectedIndex()).equals(strings[34]))
            {
            	canvas.optionTwo = true;
                replaceItem(mainItems, strings[34], strings[33]);
            	replaceItem(optionsItems, strings[34], strings[33]);
            	showResult(strings[11], strings[36]);
            } else
        	if(list.getString(list.getSelectedIndex()).equals(strings[33]))
            {
        		canvas.optionTwo = false;
        		replaceItem(mainItems, strings[33], strings[34]);
        		replaceItem(optionsItems, strings[33], strings[34]);
        		showResult(strings[11], strings[35]);
            } else
            if(list.getString(list.getSelectedIndex()).equals(strings[31]) && list == mainList)
            {
                showInfo();
            } else
            if(list.getString(list.getSelectedIndex()).equals(strings[6]))
            {
                questionIndex = 0;
                showQuestion();
            } else
            if(list.getString(list.getSelectedIndex()).equals(strings[2]) && list == mainList)
            {
                showResult(strings[2], helpText);
            } else
            if(list.getString(list.getSelectedIndex()).equals(strings[21]) && list == mainList)
            {
                destroyApp(true);
            } else
            if(list.getString(list.getSelectedIndex()).equals(strings[12]) && list == optionsList)
            {
                setPaused(true);
                display.setCurrent(canvas);
            } else
            if(list.getString(list.getSelectedIndex()).equals(strings[22]) && list == optionsList)
            {
                setPaused(false);
                display.setCurrent(canvas);
            } else
            if(list.getString(list.getSelectedIndex()).equals(strings[20]) && list == optionsList)
            {
                // The game is unpaused first, which also restores the pause label in optionsItems,
                // before the exit progress runs.
                if(canvas.paused)
                {
                    setPaused(false);
                }
                showProgress(strings[23], BSCanvas.MODE_EXIT_GAME);
            }
            // Any list selection discards both lists; the hide methods tolerate a list that was
            // never shown.
            hideMainMenu();
            hideOptions();
        } else
        if(command == optionsBackCommand)
        {
            display.setCurrent(canvas);
            hideOptions();
        } else
        if(command == backCommand)
        {
            // Any other currentMenu value goes to resetQuestion, which does nothing here.
            if(currentMenu == mainMenuId) //mainMenu
            {
                showMainMenu();
            } else
            if(currentMenu == optionsMenuId) //OptionsMenu
            {
                showOptions();
            } else {
            	resetQuestion();
            }
            hideResult();
        } else
        if(command == nextCommand)
        {
            questionIndex++;
            showQuestion();
        } else
        if(command == doneCommand)
        {
            if(currentMenu == mainMenuId) //mainMenu
            {
                showMainMenu();
            } else
            if(currentMenu == optionsMenuId) //OptionsMenu
            {
                showOptions();
            }
            hideQuestion();
        } else
        if(command == canvas.resumeCommand)
        {
            display.setCurrent(canvas);
            hideProgress();
        } else
        if(command == canvas.retryCommand)
        {
            showProgress(strings[7], BSCanvas.MODE_RETRY);
        } else
        if(command == canvas.endCommand)
        {
            canvas.stopGame();
            canvas.resetGame();
            // The continue entry strings[1] is dropped only if deleting the "Save" store succeeds;
            // if the delete throws, mainItems is left unchanged.
            try
            {
            	RecordStore.deleteRecordStore("Save");
            	mainItems = removeItem(mainItems, strings[1]);
            }
            catch(Exception ignored)
            {
            	
            }
            // showInfo runs before playSound because showInfo creates the Sound object on first
            // use.
            if(canvas.score > score)
            {
                score = canvas.score;
                showInfo();
                canvas.playSound(sound);
            } else
            {
                showMainMenu();
            }
        }
    }

    /**
     * Sets canvas.paused and swaps the options label between strings[12] and strings[22] so it
     * offers the opposite action next time.
     */
    public void setPaused(boolean paused)
    {
        canvas.paused = paused;
        if(paused)
        {
            replaceItem(optionsItems, strings[12], strings[22]);
        } else
        {
            replaceItem(optionsItems, strings[22], strings[12]);
        }
    }

    /**
     * Overwrites the first entry equal to s with s1, in place. s must be present, since indexOf
     * returns -1 otherwise.
     */
    public void replaceItem(String items[], String s, String s1)
    {
        items[indexOf(items, s)] = s1;
    }

    /**
     * Linear search using equals; returns the first match, or -1 when no entry matches.
     */
    public int indexOf(String items[], String s)
    {
        for(int i = 0; i < items.length; i++)
        {
            if(items[i].equals(s))
            {
                return i;
            }
        }

        return -1;
    }

    /**
     * Returns a new array one longer, with s at index i. Example: {A,B,C} with i=1 gives A at j=0,
     * X at j=1 (the shift flag is set), then items[1]=B and items[2]=C, so the result is
     * {A,X,B,C}. An i equal to items.length appends s at the end.
     */
    public String[] insertItem(String items[], String s, int i)
    {
        String result[] = new String[items.length + 1];
        boolean flag = false;
        for(int j = 0; j < result.length; j++)
        {
            if(j == i)
            {
                flag = true;
                result[j] = s;
            } else
            {
                result[j] = items[flag ? j - 1 : j];
            }
        }

        return result;
    }

    /**
     * Returns the same array object when s is absent, otherwise a shorter copy.
     */
    public String[] removeItem(String items[], String s)
    {
        int i = indexOf(items, s);
        if(i != -1)
        {
            return removeAt(items, i);
        } else
        {
            return items;
        }
    }

    /**
     * Example: {A,B,C} with i=1 copies A to result[0], skips B and sets the shift flag, then
     * copies C to result[1], giving {A,C}.
     */
    public String[] removeAt(String items[], int i)
    {
        String result[] = new String[items.length - 1];
        boolean flag = false;
        for(int j = 0; j < items.length; j++)
        {
            if(j == i)
            {
                flag = true;
            } else
            {
                result[flag ? j - 1 : j] = items[j];
            }
        }

        return result;
    }

    public void resetQuestion()
    {
    	
    }

    /**
     * Reads the "/lang" resource in a fixed order: a skipped byte, a counted list of strings,
     * title and body font codes, a skipped byte and string, counted selection items, the help
     * text, a skipped string, counted question texts, and counted pairs of a style byte and a text
     * for the canvas. The gauge moves 10, 20, 30, 40, 50, 60 and 100 as stages finish.
     */
    public void loadResources(Gauge progress)
    {
        String s = getAppProperty("BSG_Options_Layout");
        // The application property set to "Left" moves the canvas soft key to the left position;
        // any other value or no property keeps the default.
        if(s != null && s.equals("Left"))
        {
            canvas.softKeyPosition = canvas.softKeyLeft;
        }
        try
        {
            DataInputStream datainputstream = new DataInputStream(getClass().getResourceAsStream("/lang"));
            datainputstream.readByte();
            strings = new String[datainputstream.readUnsignedByte()];
            for(int j = 0; j < strings.length; j++)
            {
                strings[j] = datainputstream.readUTF();
            }

            progress.setValue(10);
            titleFont = canvas.createFont(datainputstream.readByte());
            bodyFont = canvas.createFont(datainputstream.readByte());
            datainputstream.readUnsignedByte();
            datainputstream.readUTF();
            selectionItems = new String[datainputstream.readUnsignedByte()];
            for(int k = 0; k < selectionItems.length; k++)
            {
                selectionItems[k] = datainputstream.readUTF();
            }

            helpText = datainputstream.readUTF();
            datainputstream.readUTF();
            questionTexts = new String[datainputstream.readUnsignedByte()];
            for(int l = 0; l < questionTexts.length; l++)
            {
                questionTexts[l] = datainputstream.readUTF();
            }

            progress.setValue(20);
            canvas.textStyles = new byte[datainputstream.readUnsignedByte()];
            canvas.texts = new String[canvas.textStyles.length];
            for(int i1 = 0; i1 < canvas.textStyles.length; i1++)
            {
                canvas.textStyles[i1] = datainputstream.readByte();
                canvas.texts[i1] = datainputstream.readUTF();
            }

            datainputstream.close();
            progress.setValue(30);
            System.gc();
        }
        catch(Exception exception)
        {
            exception.printStackTrace();
        }
        // Default menus are built before the saved settings are read. Optional entries are
        // inserted afterwards.
        mainItems = (new String[] {
            strings[15], strings[31], strings[6], strings[2], strings[21]
        });
        optionsItems = (new String[] {
            strings[12], strings[6], strings[20]
        });
        // These defaults stand if the settings record is missing or fails to read.
        canvas.optionOne = optionOneEnabled;
        canvas.optionTwo = optionTwoEnabled;
        try
        {
            DataInputStream settings = new DataInputStream(new ByteArrayInputStream(loadRecord("Settings")));
            score = settings.readInt();
            selectedIndex = settings.readByte();
            canvas.optionOne = settings.readBoolean();
            canvas.optionTwo = settings.readBoolean();
            settings.close();
        }
        catch(Exception ignored)
        {
            
        }
        progress.setValue(40);
        String s1;
        // Both toggle labels are inserted at index 1, the second toggle first. With both enabled
        // the main list becomes strings 15, toggle one, toggle two, 31, 6, 2, 21.
        if(optionTwoEnabled)
        {
        	if(canvas.optionTwo) {
        		s1 = strings[33];
        	} else {
        		s1 = strings[34];
        	}
            mainItems = insertItem(mainItems, s1, 1);
            optionsItems = insertItem(optionsItems, s1, 1);
        }
        String s2;
        if(optionOneEnabled)
        {
        	if(canvas.optionOne) {
        		s2 = strings[26];
        	} else {
        		s2 = strings[27];
        	}
            mainItems = insertItem(mainItems, s2, 1);
            optionsItems = insertItem(optionsItems, s2, 1);
        }
        try
        {
            // The "Save" store is only opened to test that it exists. When it does, the continue
            // entry goes first in the main list.
            RecordStore.openRecordStore("Save", false).closeRecordStore();
            mainItems = insertItem(mainItems, strings[1], 0);
        }
        catch(Exception ignored)
        {
        }
        Image images[] = null;
        if(imageIds != null)
        {
            try
            {
                // The first slot holds /bsg.png, and the null last slot is reserved for the title
                // image. If /bsg.png is missing, the outer catch leaves images null and no splash
                // is shown.
                images = (new Image[] {
                    Image.createImage("/bsg.png"), null
                });
                Image image = null;
                int index = 1;
                Image grown[];
                // Append /bsg1.png, /bsg2.png, ... until one is missing
				do {
					try
					{
						image = Image.createImage("/bsg" + index + ".png");
						grown = new Image[images.length + 1];
						int ids[] = new int[imageIds.length + 1];
						grown[index] = image;
						ids[index] = imageIds[0];
						ids[ids.length - 1] = imageIds[imageIds.length - 1];
						int i2;
						for(i2 = 0; i2 < index; i2++) {
							grown[i2] = images[i2];
							ids[i2] = imageIds[i2];
						}
						images = grown;
						imageIds = ids;
						index++;
					}
					catch(IOException missing)
					{
						image = null;
					}
				} while(image != null);
                progress.setValue(50);

                try
                {
                    // Falls back to /titlesm.png. If neither title image loads, images becomes
                    // null and the main menu is shown instead of the splash.
                    images[images.length - 1] = Image.createImage("/title.png");
                } catch (IOException noTitle) {
                    try
                    {
                        images[images.length - 1] = Image.createImage("/titlesm.png");
                    }catch(IOException noSmallTitle){
                        images = null;
                    }
                }

                progress.setValue(60);
            }
            catch(IOException ignored)
            {
            }
        }
        // onLoaded is a hook that does nothing here; the canvas loads its own data after it,
        // before the gauge reaches 100.
        onLoaded(progress);
        canvas.load(progress);
        progress.setValue(100);
        if(images != null)
        {
            showSplash(images, 2500);
        } else
        {
            showMainMenu();
        }
        // Runs after the first screen is chosen, whether that is the splash or the main menu.
        canvas.configure(50, 50, true);
        canvas.setActive(true);
    }

    public void onLoaded(Gauge progress)
    {
    }

    /**
     * The splash canvas receives images, ids, a zero and the duration i in milliseconds, boxed in
     * an Object array. loadResources passes 2500.
     */
    public void showSplash(Image images[], int i)
    {
        splashCanvas = new BSCanvas(this, BSCanvas.MODE_SPLASH, (new Object[] {
            images, imageIds, new Integer(0), new Integer(i)
        }));
        display.setCurrent(splashCanvas);
        System.gc();
    }

    public void hideSplash()
    {
        splashCanvas.dispose();
        splashCanvas = null;
        System.gc();
    }

    public void showMainMenu()
    {
        // An implicit list: a choice arrives as List.SELECT_COMMAND in commandAction.
        mainList = new List(strings[10], List.IMPLICIT, mainItems, null);
        mainList.setCommandListener(this);
        display.setCurrent(mainList);
        System.gc();
    }

    /**
     * Deletes the list entries before dropping the reference, then asks for a collection so the
     * discarded screen's memory can be reclaimed; the same pattern is used in every hide method.
     */
    public void hideMainMenu()
    {
        if(mainList != null)
        {
            while(mainList.size() > 0) 
            {
            	mainList.delete(0);
            }
            mainList = null;
        }
        System.gc();
    }

    /**
     * The Sound is built once from the tone data and kept for later plays. The score canvas draws
     * through paintInfo.
     */
    public void showInfo()
    {
        if(sound == null)
        {
            byte data[] = {
                2, 74, 58, 64, 4, 0, 23, 28, -126, 48, 
                43, 3, 16, 73, 24, -96, -76, 82, 69, 0, 
                0
            };
            sound = new Sound(data, 1);
            ((Sound)sound).init(data, 1);
        }
        infoCanvas = new BSCanvas(this, BSCanvas.MODE_SCORE, null);
        display.setCurrent(infoCanvas);
        System.gc();
    }

    public void paintInfo(Graphics graphics)
    {
        graphics.setColor(0xffffff);
        graphics.fillRect(0, 0, infoCanvas.getWidth(), infoCanvas.getHeight());
        graphics.setColor(0);
        graphics.setFont(titleFont);
        // The title is wrapped to the canvas width and the lines are stacked from the top, one
        // title-font height apart.
        String lines[] = infoCanvas.wrapText(strings[31], titleFont, infoCanvas.getWidth());
        for(int i = 0; i < lines.length; i++)
        {
            graphics.drawString(lines[i], infoCanvas.getWidth() / 2, titleFont.getHeight() * i, Graphics.HCENTER | Graphics.TOP);
        }

        // The score goes at the vertical middle unless the title lines reach lower. Example: a
        // height of 208, a font height of 16 and 2 title lines give max(32, 96), so the score is
        // drawn at 96.
        graphics.drawString("" + score, infoCanvas.getWidth() / 2, Math.max(titleFont.getHeight() * lines.length, (infoCanvas.getHeight() - titleFont.getHeight()) / 2), Graphics.HCENTER | Graphics.TOP);
        graphics.setFont(bodyFont);
        lines = infoCanvas.wrapText(strings[9], bodyFont, infoCanvas.getWidth());
        for(int j = 0; j < lines.length; j++)
        {
            // Lines are right-aligned and stacked upward from the bottom, with the last line one
            // title-font height above the bottom edge.
            graphics.drawString(lines[j], infoCanvas.getWidth(), infoCanvas.getHeight() - titleFont.getHeight() * (lines.length - j), Graphics.RIGHT | Graphics.TOP);
        }

    }

    public void hideInfo()
    {
        if(infoCanvas != null)
        {
            infoCanvas.dispose();
            infoCanvas = null;
        }
        System.gc();
    }

    /**
     * Shows a Form holding a 0 to 100 gauge, and the progress canvas in mode i runs later on the
     * event thread through callSerially, so it must be a Runnable. The constructor calls this
     * before strings is loaded, which is why the title falls back to "".
     */
    public void showProgress(String s, int i)
    {
        gauge = new Gauge(s, false, 100, 0);
        form = new Form(strings == null ? "" : strings[16], (new Item[] {
            gauge
        }));
        progressCanvas = new BSCanvas(this, i, gauge);
        display.setCurrent(form);
        display.callSerially(progressCanvas);
        System.gc();
    }

    public void hideProgress()
    {
        if(form != null)
        {
            form = null;
            gauge = null;
            progressCanvas.dispose();
            progressCanvas = null;
        }
        System.gc();
    }

    public void showResult(String s, String s1)
    {
        resultForm = new Form(s);
        resultForm.append(s1);
        // The single Back command triggers the backCommand branch of commandAction, which uses
        // currentMenu to choose the list to return to.
        backCommand = makeCancelCommand(strings[9]);
        resultForm.addCommand(backCommand);
        resultForm.setCommandListener(this);
        display.setCurrent(resultForm);
        System.gc();
    }

    public void hideResult()
    {
        while(resultForm.size() > 0) 
        {
        	resultForm.delete(0);
        }
        resultForm.removeCommand(backCommand);
        backCommand = null;
        resultForm = null;
        System.gc();
    }

    /**
     * Next is added only before the last question and Done always. Example: with 3 questions,
     * indices 0 and 1 get both commands and index 2 gets only Done.
     */
    public void showQuestion()
    {
        questionForm = new Form(strings[6]);
        questionForm.append(questionTexts[questionIndex]);
        if(questionIndex < questionTexts.length - 1)
        {
            nextCommand = makeOkCommand(strings[8]);
            questionForm.addCommand(nextCommand);
        }
        doneCommand = makeCancelCommand(strings[19]);
        questionForm.addCommand(doneCommand);
        questionForm.setCommandListener(this);
        display.setCurrent(questionForm);
        System.gc();
    }

    public void hideQuestion()
    {
        while(questionForm.size() > 0) 
        {
        	questionForm.delete(0);
        }
        questionForm.removeCommand(nextCommand);
        questionForm.removeCommand(doneCommand);
        nextCommand = null;
        doneCommand = null;
        questionForm = null;
        System.gc();
    }

    /**
     * The stored selectedIndex is preselected. The cancel command returns to the main menu, and a
     * selection starts a new game.
     */
    public void showSelection()
    {
        selectionList = new List(strings[4], List.IMPLICIT, selectionItems, null);
        selectionList.setSelectedIndex(selectedIndex, true);
        selectCommand = makeCancelCommand(strings[0]);
        selectionList.addCommand(selectCommand);
        selectionList.setCommandListener(this);
        display.setCurrent(selectionList);
        System.gc();
    }

    public void hideSelection()
    {
        while(selectionList.size() > 0) 
        {
        	selectionList.delete(0);
        }
        selectionList.removeCommand(selectCommand);
        selectCommand = null;
        selectionList = null;
        System.gc();
    }

    public void showOptions()
    {
        optionsList = new List(strings[10], List.IMPLICIT, optionsItems, null);
        optionsBackCommand = makeCancelCommand(strings[0]);
        optionsList.addCommand(optionsBackCommand);
        optionsList.setCommandListener(this);
        display.setCurrent(optionsList);
        System.gc();
    }

    public void hideOptions()
    {
    	if(optionsList != null)
        {
            while(optionsList.size() > 0) 
            {
            	optionsList.delete(0);
            }
            optionsList.removeCommand(optionsBackCommand);
            optionsBackCommand = null;
            optionsList = null;
        }
        System.gc();
    }

    /**
     * Ids 2, 3 and 4 tell the menus apart in currentMenu. The canvas receives back references to
     * this object as its menu and its command listener, and the loading progress is shown at once.
     */
    public BSMenu(BSCanvas bsCanvas, boolean optionOne, boolean optionTwo, int ids[])
    {
        display = Display.getDisplay(this);
        mainMenuId = 2;
        exitMenuId = 4;
        optionsMenuId = 3;
        canvas = bsCanvas;
        canvas.menu = this;
        canvas.listener = this;
        optionOneEnabled = optionOne;
        optionTwoEnabled = optionTwo;
        imageIds = ids;
        showProgress("", BSCanvas.MODE_LOADING);
    }
}
