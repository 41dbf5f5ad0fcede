/*
 * Renders a full-screen calculator with a cross of operator keys, an expression box and a result
 * box, and turns device key codes into edits of an expression string that is handed to an
 * ExpressionEvaluator on code -7. The key handlers change shared state (the text, the visible
 * window viewStart..viewEnd, caretOffset, pressedKey and the mode flags) and then force a
 * synchronous repaint, while paint only reads that state to draw. A pop-up menu toggled by code -6
 * switches keyPressed to menu navigation and can open a TextScreen or end the application.
 * keyRepeated adds repeats and once-per-hold long-press actions, and keyReleased re-arms them.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The fields scratchIndex, tempY, blueShade and shade are scratch storage shared by every painter
 * and handler, so a helper call overwrites whatever its caller left in them: paint sets blueShade
 * to half the key height before the key painters read it, and fitViewStart reuses scratchIndex as
 * its loop counter.
 */
public class CalcCanvas extends Canvas 
{
    
    //Display resolution.
    protected final int width, height;
    
    //Height of menu bar.
    protected final int menuHeight;
    
    /*
     * Heights of input box and
     * symbol key (also used as menu item height).
     */
    private final int inputHeight;
    /**
     * symbolHeight is the bold font height plus 4; it sizes the keys (paint halves it), spaces the
     * key layout and gives each menu row its height.
     */
    private final int symbolHeight;
    
    //Number of menu items.
    private final int menuCount;
    
    /*
     * Length of input text,
     * start position of input box in string,
     * end position in input box,
     * caret position relative end position
     */
    private int textLength, viewStart, viewEnd, caretOffset;
    
    //Index of menu active item.
    private int menuIndex;
    
    //Semi-transparent pixel buffer drawn behind the menu.
    private int [] menuBackground;
    
    /*
     * Index of the highlighted on-screen key,
     * loop counter or temporary coordinate and
     * current shade of gray or light blue.
     */
    protected int pressedKey, scratchIndex, shade;
    
    //Temporary coordinate or width.
    private int tempY;
    
    //Temporary shade of light blue or half size of a key.
    private int blueShade;
    
    
    /*
     * Labels' items of menu,
     * symbol, input and
     * menu fonts,
     * input text and
     * result text, appears when evaluation is requested
     */
    private final String menuLabels[];
    private final Font symbolFont;
    /**
     * inputFont both draws the text and measures it in fitViewStart, insertChar and backspace, so
     * the visible window is computed in the same font that renders it.
     */
    private Font inputFont;
    protected final Font menuFont;
    /**
     * Every edit replaces inputText with a new String and keeps textLength equal to its length;
     * viewStart..viewEnd is the slice currently drawn in the box.
     */
    private String inputText, resultText;
    
    //Logical flags of different program states
    private boolean menuVisible, selectMode, plainMode, keyArmed;
    
    //Evaluator.
    private ExpressionEvaluator engine;
    
    //Special screen.
    private TextScreen docScreen;
  
    /**
     * Full-screen mode is switched on before getWidth and getHeight are read, so the final width
     * and height describe the whole display; they are never read again, so a later size change is
     * not reflected.
     */
    protected CalcCanvas() 
    {
        /* 
         * Calculator always takes full screen.
         * To return to application manager, open the menu
         * and choose 'Exit' item.
         */
        setFullScreenMode(true);
        
        //Getting resolution.
        width = getWidth();
        height = getHeight();
        
        //Getting fonts
        inputFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        menuFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
        symbolFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
        // Each box, key and menu row is its font's height plus 4 pixels of padding.
        inputHeight = inputFont.getHeight() + 4;
        menuHeight = menuFont.getHeight() + 4;
        symbolHeight = symbolFont.getHeight() + 4;
        
        //Initializing values.
        inputText = "";
        resultText = "";
        // menuIndex is 1-based over these labels: menu code reads menuLabels[menuIndex - 1], and
        // the fourth label (menuLabels[3]) also sets the width of the menu panel.
        menuLabels = new String[5];
        menuLabels[0] = "Очистить";
        menuLabels[1] = "Запомнить";
        menuLabels[2] = "Помощь";
        menuLabels[3] = "О программе";
        menuLabels[4] = "Выход";
        menuCount = menuLabels.length;
        textLength = 0;
        viewStart = 0;
        viewEnd = 0;
        caretOffset = 0;
        pressedKey = 0;
        menuVisible = false;
        selectMode = false;
        // Starting with plainMode true and selectMode false means -3, -4 and -5 insert ÷, × and
        // '.' until a long press of -5 turns on caret movement.
        plainMode = true;
        // keyArmed true lets the first long press run; one long-press action clears it and
        // keyReleased restores it.
        keyArmed = true;
        engine = new ExpressionEvaluator();
    }
    
    //Background painter.
    protected final void paintBackground(Graphics display)
    {
        //Gray background.
        shade = 100;
        // Rows are painted in mirrored pairs, y and height - y, with gray rising by one per row
        // toward the middle; with height 320 and menuHeight 20, rows 299 and 21 get 100 and row
        // 160 gets 239, capped at 255.
        for(scratchIndex = height - menuHeight - 1; scratchIndex >= height / 2; --scratchIndex)
        {
            display.setColor(shade, shade, shade);
            display.drawLine(0, scratchIndex, width, scratchIndex);
            display.drawLine(0, height - scratchIndex, width, height - scratchIndex);
            if(shade < 255)
                ++shade;
        }
        
        //Darker gray for menu background.
        shade = 80;
        // Menu bar rows go from the bottom up, gray stepping by 8 from 80; increments stop once
        // shade passes 247, so the value never exceeds 255.
        for(scratchIndex = height; scratchIndex > height - menuHeight; --scratchIndex) {
            display.setColor(shade, shade, shade);
            display.drawLine(0, scratchIndex, width, scratchIndex);
            if(shade <= 247)
                shade += 8;
        }
        
        //Draw blue gradient of left soft button.
        shade = 80;
        blueShade = 235;
        // Each column of the left half is painted pixel by pixel from the bottom, lightening by 8
        // per row while the blue channel drops but is never allowed below the gray, so the color
        // fades toward white; the break ends a column once gray passes 247, leaving any higher
        // rows of a tall menu bar as the gray loop above painted them.
        for(scratchIndex = 0; scratchIndex <= width / 2; scratchIndex++)
        {
            for(tempY = height; tempY > height - menuHeight; tempY--) {
                // pressedKey 6 is set by code -6; the blue value then goes to the green channel,
                // so the pressed left button shows green.
                if(pressedKey != 6)
                    display.setColor(shade, shade, blueShade);
                else
                    display.setColor(shade, blueShade, shade);
                display.drawLine(scratchIndex, tempY,
                        scratchIndex, tempY);
                if(shade > 247)
                    break;
                shade += 8;
                blueShade--;
                if(blueShade < shade)
                    blueShade = shade;
            }
            // Each next column starts with one less blue, so column c begins at 235 - c, clamped
            // at 0, giving less blue toward the centre.
            blueShade = 235 - (scratchIndex + 1);
            if(blueShade < 0) //Keeps blue in range on wide screens.
                blueShade = 0;
            shade = 80;
        }
    }
    
    //Painter of the whole canvas.
    protected void paint(Graphics display)
    {
        // paintBackground runs first because everything after it paints over its rows.
        paintBackground(display); //Special painter!
        
        //Draw dark gradient at the top of display.
        shade = 99;
        // The top band, from row menuHeight up to 0, darkens by one per row down to 0 and covers
        // the top of the background's mirrored gradient.
        for(scratchIndex = menuHeight; scratchIndex >= 0; scratchIndex--)
        {
             display.setColor(shade, shade, shade);
             display.drawLine(0, scratchIndex, width, scratchIndex);
             if(shade > 0)
                shade--;           
        }
        
        //Draw blue gradient of right soft button.
        shade = 80;
        blueShade = 235;
        for(scratchIndex = width;
            scratchIndex > width / 2; 
            scratchIndex--)
        {
            for(tempY = height; tempY > height - menuHeight; tempY--) {
                // pressedKey 7 is set by code -7, so the right button turns green while pressed.
                if(pressedKey != 7)
                    display.setColor(shade, shade, blueShade);
                else
                    display.setColor(shade, blueShade, shade);
                display.drawLine(scratchIndex, tempY,
                        scratchIndex, tempY);
                if(shade > 247)
                    break;
                shade += 8;
                blueShade--;
                if(blueShade < shade)
                    blueShade = shade;
            }
            // Mirror of the left button: the next column gets blue 235 minus its distance from the
            // right edge, so with width 240 column 239 gets 234 and column 238 gets 233.
            blueShade = 235 - width + (scratchIndex - 1);
            if(blueShade < 0)
                blueShade = 0;
            shade = 80;
        }
        
        //Draw input field.
        shade = 125;
        // Fills both text boxes at once: each row of the top box (y from 10 to 10 + inputHeight)
        // is repeated 7 + inputHeight lower for the result box, lightening by 8 per row upward to
        // at most 255.
        for(scratchIndex = 10 + inputHeight; scratchIndex >= 10; --scratchIndex)
        {
            display.setColor(shade, shade, shade);
            display.drawLine(10, scratchIndex, width - 10, scratchIndex);
            display.drawLine(10, scratchIndex + 7 + inputHeight, 
                    width - 10, scratchIndex + 7 + inputHeight);
            if(shade < 248)
                shade += 8;
        }
        
        //Drawing symbols.
        display.setFont(symbolFont);
        // The key painters read blueShade as half the key height, so it must be set here before
        // any drawHighlightedKey or drawPlainKey call.
        blueShade = symbolHeight / 2;
        // The five operator keys form a cross around the screen centre, offset by about 1.5 key
        // heights vertically or 2 key heights horizontally; the last argument is the pressedKey
        // value that turns the key green.
        drawHighlightedKey(display, width / 2, height / 2 - symbolHeight - blueShade, '+', 1); //+ key
        drawHighlightedKey(display, width / 2, height / 2 + symbolHeight + blueShade, '-', 2); //- key
        // While caret movement is active (plainMode false), -3, -4 and -5 move the caret or switch
        // modes instead of inserting, so their keys are drawn in the dark style with no pressed
        // state.
        if(plainMode) {
            drawHighlightedKey(display, width / 2 - (2 * symbolHeight), height / 2, '\u00f7', 3); //: key
            drawHighlightedKey(display, width / 2 + (2 * symbolHeight), height / 2, '\u00d7', 4); //* key
            drawHighlightedKey(display, width / 2, height / 2, '.', 5); //. key
        }
        else {
            drawPlainKey(display, width / 2 - (2 * symbolHeight), height / 2, '\u00f7');
            drawPlainKey(display, width / 2 + (2 * symbolHeight), height / 2, '\u00d7');
            drawPlainKey(display, width / 2, height / 2, '.');
        }
        // The √ key is highlighted by the zero key, which sets pressedKey 9; digits 1 to 9 have no
        // on-screen key and highlight nothing.
        drawHighlightedKey(display, symbolHeight, height - (3 * symbolHeight), '(', 8); //(
        drawHighlightedKey(display, width / 2, height - (2 * symbolHeight), '\u221a', 9);
        drawHighlightedKey(display, width - symbolHeight, height - (3 * symbolHeight), ')', 10);
        
        
        //Drawing input field.
        display.setFont(inputFont); //Changing font for showing input text.
        // Only the slice from viewStart to viewEnd is drawn, starting at x 11 just inside the box
        // border.
        display.drawSubstring(inputText, viewStart, viewEnd - viewStart, 11, 12 + 1, Graphics.LEFT | Graphics.TOP);
        //Rendering result, in red if it starts with Cyrillic 'O'.
        if(resultText.length() != 0 && resultText.charAt(0) == '\u041e')
            display.setColor(250, 0, 0);
        // The result sits in the second box; a result starting with Cyrillic 'O' is drawn red, and
        // the color is set back to black right after so borders and caret stay black.
        display.drawString(resultText, 11, 12 + 8 + inputHeight, Graphics.LEFT | Graphics.TOP);
        display.setColor(0, 0, 0);
        
        //Draw black line between keys and menu.
        scratchIndex = height - menuHeight;
        display.drawLine(0, scratchIndex, width, scratchIndex);
        
        //Draw border of first input field.
        scratchIndex = width - 18;
        // Borders start at x 9 and span width - 18, and text begins 2 pixels further in at x 11;
        // these margins leave width - 22 pixels for text, the limit the editing code checks.
        display.drawRect(9, 9, scratchIndex, inputHeight + 2);
        //Draw border of second input field.
        display.drawRect(9, 8 + (1 + inputHeight) + 7, 
                scratchIndex, inputHeight + 2);
        
        //Draw caret if text selecting mode is active.
        if(selectMode) {
            // Caret x is 11 plus the width of the visible text left of the caret, whose index is
            // viewEnd - caretOffset; with viewStart 2, viewEnd 10 and caretOffset 3 it measures
            // characters 2 to 6 and sits before index 7.
            scratchIndex = 11 + inputFont.substringWidth(inputText, viewStart, viewEnd - viewStart - caretOffset);
            display.drawLine(scratchIndex, 12, scratchIndex, 13 + inputHeight - 5);
        }
        
        
        //Rendering menu and buttons
        display.setFont(menuFont); //Changing font for showing menu items.
        //Rendering buttons, pressed ones are shifted down.
        if(pressedKey != 6)
            scratchIndex = height - menuHeight + 3;
        else
            scratchIndex = height - menuHeight + 5;
        // A pressed soft button's label is drawn 2 pixels lower, matching its green gradient.
        if(pressedKey != 7)
            tempY = height - menuHeight + 3;
        else
            tempY = height - menuHeight + 5;
        // The soft button labels follow menuVisible, so the same physical keys read differently
        // while the menu is open.
        if(!menuVisible) { //If graphics of menu don't show up
            display.drawString("Меню", 5, scratchIndex,
                Graphics.LEFT | Graphics.TOP);
            display.drawString("Вычислить", width - 5, tempY, 
                Graphics.RIGHT | Graphics.TOP);
        }
        else { //If graphics of menu show up
            display.drawString("Назад", 5, scratchIndex,
                Graphics.LEFT | Graphics.TOP);
            display.drawString("Выбор", width - 5, tempY,
                Graphics.RIGHT | Graphics.TOP);
            //Rendering menu on semi-transparent background
            tempY = symbolFont.stringWidth(menuLabels[3]) + 10;
            // tempY becomes the menu panel width (the bold width of the fourth label plus 10) and
            // blueShade the panel's top row: height 320, symbolHeight 20 and five items give 320 -
            // 120 - 1 = 199.
            blueShade = height - (symbolHeight * (menuCount + 1)) - 1;
            // menuBackground holds exactly width × blueShade pixels of translucent black,
            // allocated with the same formula when the menu opens, so this call dims every row
            // above the panel with alpha processing on.
            display.drawRGB(menuBackground, 0, width,
                    0, 0, width, blueShade, true);
            // The area right of the panel is dimmed down to the top of the menu bar: its height,
            // symbolHeight × (menuCount + 1) - menuHeight + 1, ends at row height - menuHeight;
            // every buffer element has the same color, so which elements are read does not change
            // the picture.
            display.drawRGB(menuBackground, 0, width - tempY - 1, 
            tempY + 1, blueShade,
            width - tempY - 1, symbolHeight * (menuCount + 1) - menuHeight + 1, true);
	        
            /* 
             * Menu panel is gray.
             * Active item is light blue.
             */
            shade = 100;
            // The panel spans rows from height - symbolHeight - 1 up to its top, one band per item
            // plus a border row, lightening by one per row; with the numbers above that is rows
            // 299 to 199.
            for(scratchIndex = height - symbolHeight - 1;
                scratchIndex >= blueShade;
                scratchIndex--) {
		        display.setColor(shade, shade, shade);
			    display.drawLine(0, scratchIndex, tempY, scratchIndex);
                if(shade < 255)
                    shade++;
            }
            shade = 100;
            // Item i's band runs from height - symbolHeight × (menuCount - i + 1) - 1 up to height
            // - symbolHeight × (menuCount - i + 2), so item 1 is the top band (rows 219 to 200 in
            // the example) and item 5 covers 299 to 280.
            blueShade = height - symbolHeight * ((menuCount - menuIndex + 1) + 1);
            for(scratchIndex = height - symbolHeight * (menuCount - menuIndex + 1) - 1;
                scratchIndex >= blueShade;
                scratchIndex--) {
                display.setColor(shade, shade, 255);
                display.drawLine(0, scratchIndex, tempY, scratchIndex);
                if(shade <= 251)
                    shade += 4;
            }
        
            display.setColor(0, 0, 0);
            // blueShade is reused as the label base, so item i is drawn at base + i ×
            // symbolHeight, 3 pixels below its band top: 320 - 140 + 3 + 20 = 203 for item 1,
            // whose band starts at 200.
            blueShade = height - symbolHeight * (menuCount + 2) + 3;
            // The two loops draw every label except the active one: the first counts down and
            // stops at menuIndex, and the second decrements past it and draws the rest, leaving
            // the active label for the bold white pass.
            for(scratchIndex = menuCount; scratchIndex > 0; scratchIndex--) {
                if(scratchIndex == menuIndex)
                    break;
                display.drawString(menuLabels[scratchIndex - 1], 5, 
                        blueShade + scratchIndex * symbolHeight, 
                    Graphics.LEFT | Graphics.TOP);
            }
            for(scratchIndex--; scratchIndex > 0; scratchIndex--) {
                display.drawString(menuLabels[scratchIndex - 1], 5, 
                        blueShade + scratchIndex * symbolHeight, 
                    Graphics.LEFT | Graphics.TOP);
            }
            /*
             * Render menu border.
             */
            display.drawLine(0, height - symbolHeight * (menuCount + 1) - 1,
                    tempY, height - symbolHeight * (menuCount + 1) - 1);
            // The panel's right edge runs from the top border down to row height - symbolHeight,
            // just below item 5's band.
            display.drawLine(tempY, height - symbolHeight * (menuCount + 1) - 1, 
                    tempY, height - symbolHeight);
            // These two lines frame the active band: for menuIndex 2 they fall on rows 240 and
            // 219, around band rows 239 to 220.
            display.drawLine(0, height - symbolHeight * ((menuCount - menuIndex) + 1) , 
                    tempY, height - symbolHeight * ((menuCount - menuIndex) + 1));
            display.drawLine(0, height - symbolHeight * ((menuCount - menuIndex) + 1) - symbolHeight - 1, 
                    tempY, height - symbolHeight * ((menuCount - menuIndex) + 1) - symbolHeight - 1);
            //Render active menu item.
            display.setFont(symbolFont);
            display.setColor(255, 255, 255);
            // Bold white text over the light blue band marks the selection.
            display.drawString(menuLabels[menuIndex - 1], 5, 
            blueShade + menuIndex * symbolHeight,
            Graphics.LEFT | Graphics.TOP);
        }
    }
    
    //Painter of a key that can be highlighted when pressed.
    private void drawHighlightedKey(Graphics display, int place_x, 
            int place_y, char symbol, int key)
    {
        //Pressed key is green, other keys are light blue.
        shade = 100;
        // Each key is drawn row by row from bottom to top with a half-width that starts at half
        // height minus 3 and changes after each row to round the corners; for a key tall enough
        // that the top and bottom ranges don't meet, the half-widths run half-3, half-1, half,
        // half+1, half+2, half+3, half+3 and then half+4 for the middle rows, mirrored at the top.
        tempY = blueShade - 3;
        for(scratchIndex = place_y + blueShade; scratchIndex >= 
            place_y - blueShade; scratchIndex--) {
                // Unpressed keys fade from (100,100,255) toward white; the pressed key keeps green
                // at 240, with gray rising by 5 per row to at most 255.
                if(key != pressedKey)
                    display.setColor(shade, shade, 255);
                else
                    display.setColor(shade, 240, shade);
                display.drawLine(place_x - tempY, scratchIndex,
                        place_x + tempY, scratchIndex);
                if(shade <= 250)
                    shade += 5;
                // The single & and | evaluate both sides, and & binds tighter, so each test reads
                // (inside a four-row range) or (on one specific row); the first matching branch
                // wins.
                if(
                     ((scratchIndex <= (place_y + blueShade) - 1) &
                      (scratchIndex >= (place_y + blueShade) - 4)) |
                      (scratchIndex == (place_y + blueShade) - 6)
                )
                    tempY++;
                else if(
                            ((scratchIndex <= (place_y - blueShade + 1) + 4) &
                            (scratchIndex >= (place_y - blueShade + 1) + 1)) |
                            (scratchIndex == (place_y - blueShade + 1) + 6)
                       )
                    tempY--;
                else if(scratchIndex == place_y + blueShade)
                    tempY += 2;
                else if(scratchIndex == place_y - blueShade + 1)
                    tempY -= 2;
            }
        display.setColor(0, 0, 0);
        // The glyph's top sits 3 pixels below the key top, or 5 when pressed, so a pressed symbol
        // sinks by 2 pixels.
        display.drawChar(symbol, place_x, place_y - 
                ((key != pressedKey) ? (blueShade - 3) : (blueShade - 5)), 
                Graphics.HCENTER | Graphics.TOP);
    }
    
    /**
     * Same outline as drawHighlightedKey and the same reliance on blueShade holding half the key
     * height, but darker: gray starts at 30 with blue fixed at 150, and there is no pressed state,
     * so these keys never turn green.
     */
    private void drawPlainKey(Graphics display, int place_x, 
            int place_y, char symbol)
    {
        /*
         * Non-highlighted key
         * consists of dark shades of blue colour.
         */
        shade = 30;
        tempY = blueShade - 3;
        for(scratchIndex = place_y + blueShade; scratchIndex >= 
            place_y - blueShade; scratchIndex--) {
                display.setColor(shade, shade, 150);
                display.drawLine(place_x - tempY, scratchIndex,
                        place_x + tempY, scratchIndex);
                if(shade <= 250)
                    shade += 5;
                if(
                     ((scratchIndex <= (place_y + blueShade) - 1) &
                      (scratchIndex >= (place_y + blueShade) - 4)) |
                      (scratchIndex == (place_y + blueShade) - 6)
                )
                    tempY++;
                else if(
                            ((scratchIndex <= (place_y - blueShade + 1) + 4) &
                            (scratchIndex >= (place_y - blueShade + 1) + 1)) |
                            (scratchIndex == (place_y - blueShade + 1) + 6)
                       )
                    tempY--;
                else if(scratchIndex == place_y + blueShade)
                    tempY += 2;
                else if(scratchIndex == place_y - blueShade + 1)
                    tempY -= 2;
            }
        display.setColor(0, 0, 0);
        display.drawChar(symbol, place_x, place_y - (blueShade - 3), 
                Graphics.HCENTER | Graphics.TOP);
    }
    
    /*
     * Fit displayed position of input field to show just
     * as much text ending with current end position 
     * as input box width permits.
     */
    private void fitViewStart() 
    {
        // Scans back from the last visible character and moves viewStart left while the slice up
        // to viewEnd still fits in width - 22 pixels, stopping at the first character that would
        // overflow; the result is the smallest start that fits, 0 if the whole prefix fits, and
        // viewStart is left unchanged when viewEnd is 0 or the single character before viewEnd is
        // already too wide.
        for(scratchIndex = viewEnd - 1; scratchIndex >= 
                0; --scratchIndex) {
            if(inputFont.substringWidth(inputText, scratchIndex, viewEnd - scratchIndex) > width - 22)
                return;
            else
                viewStart = scratchIndex;
        }
    }
    
    /*
     * Insert char at caret position.
     * Calculating space for insertion and moving of rest text by right transfer.
     * Fitting displayed position of input field.
     */
    private void insertChar(char symbol)
    {
        // The character is dropped when the view is scrolled (viewStart > 0) and the caret sits at
        // the window's left edge; since & binds tighter than |, the test reads viewStart == 0 or
        // (scrolled and caret not at the edge).
        if((viewStart == 0) | (viewStart > 0) & (caretOffset != viewEnd - viewStart))
        {
            // The character goes in at index viewEnd - caretOffset, the caret's position in the
            // whole string.
            inputText = inputText.substring(0, viewEnd - caretOffset) + 
                    symbol + inputText.substring(viewEnd - caretOffset);
            textLength++;
            // With the caret at the end or the view scrolled, viewEnd grows by one, so caretOffset
            // still counts the same characters back from the window end and the caret lands just
            // after the new character; fitViewStart then recomputes viewStart for the wider slice.
            if(((viewStart == 0) & (caretOffset == 0))
                    | (viewStart > 0))
                viewEnd++;
            else if((viewStart == 0) & (caretOffset > 0))
            {
                // With the text starting at the left edge and the caret inside it, the start stays
                // 0 and only the end moves: it grows if one more character fits, otherwise
                // characters drop off the right end and caretOffset is adjusted so the caret still
                // follows the inserted character. Example: viewEnd 10, caretOffset 4 inserts at 6;
                // if [0,11) is too wide but [0,10) fits, viewEnd stays 10 and caretOffset becomes
                // 3, putting the caret at 7.
                blueShade = width - 22;
                if(inputFont.substringWidth(inputText, 0, viewEnd + 1) <= blueShade)
                    viewEnd++;
                else if(inputFont.substringWidth(inputText, 0, viewEnd) <= blueShade) {
                    --caretOffset;
                }
                else {
                    // Even the old length now overflows, so the window loses one character and
                    // caretOffset drops by 2: viewEnd - 1 - (caretOffset - 2) is still the old
                    // caret index plus one.
                    --viewEnd;
                    caretOffset -= 2;
                }
            }
            fitViewStart();
        } 
    }

    /*
     * Event handler.
     */
    protected void keyPressed(int keyCode) 
    {
        //Special event handler of calculator.
        if(!menuVisible)
        {
        // Menu hidden: operator, bracket and zero codes insert their symbol and set pressedKey to
        // the matching on-screen key, so the next paint turns it green; the other digits insert
        // without a highlight.
        switch(keyCode) //Event handler of keys behaviour
        {
         case -1: //Add symbol
         {
           insertChar('+');
           pressedKey = 1;
         }
         break;
         case -2: //Subtract symbol
         {
           insertChar('-');
           pressedKey = 2;
         }
         break;
         case -3: //Divide symbol, or moving caret left
         {
           // In select mode with plainMode false, -3 moves the caret one character left instead of
           // inserting.
           if(!selectMode) {
               insertChar('\u00f7');
               pressedKey = 3;
           }
           else
               if(!plainMode) {
                   // If the caret is not yet at the window's left edge, moving left only increases
                   // its distance from viewEnd.
                   if(caretOffset < viewEnd - viewStart)
                       ++caretOffset;
                   else if((viewStart > 0) & (caretOffset == viewEnd - viewStart)) {
                        // At the left edge of a scrolled view, the window slides left by shrinking
                        // viewEnd and refitting; shade saves the old window length so that, if
                        // refitting changes the length (characters of different widths),
                        // caretOffset is corrected, and viewEnd shrinks once more when the window
                        // got shorter.
                        shade = viewEnd - viewStart;
                        --viewEnd; fitViewStart();
                        if((viewEnd - viewStart) < shade) {
                           --caretOffset;
                           --viewEnd; fitViewStart();
                        }
                        else if((viewEnd - viewStart) > shade)
                           ++caretOffset;
                   }
                   // Letters enter the text only through the long-press 'ans'/'ANS' insertions, so
                   // if the character right of the new caret is 's' or 'n' the method calls itself
                   // and the caret crosses the whole token: from after "ans" it stops before 's',
                   // sees 's', moves, sees 'n', moves again and stops before 'a'.
                   if((viewEnd - caretOffset < inputText.length()) && ((inputText.charAt(viewEnd - caretOffset) == 's') | (inputText.charAt(viewEnd - caretOffset) == 'n')
                            | (inputText.charAt(viewEnd - caretOffset) == 'S') | (inputText.charAt(viewEnd - caretOffset) == 'N')))
                        keyPressed(-3);
               }
               else
               {
                  // In select mode with plainMode true (after a -5 press), the key inserts ÷ once;
                  // repaint and serviceRepaints paint the green key while plainMode is still true,
                  // because paint highlights these keys only in that mode, and then caret movement
                  // resumes.
                  insertChar('\u00f7');
                  pressedKey = 3;
                  repaint(); // yet!
                  serviceRepaints(); // instant!
                  plainMode = false;
               }
         }
         break;
         case -4: // Multiply symbol, or moving caret right
         {
           if(!selectMode) {
               insertChar('\u00d7');
               pressedKey = 4;
           }
           else
               if(!plainMode) {
                   // Moving right decreases caretOffset, or, at the window's right end with text
                   // beyond it, extends viewEnd by one and refits so the view scrolls right.
                   if(caretOffset > 0)
                       --caretOffset;
                   else if((caretOffset == 0) & (viewEnd < textLength)) { 
                       ++viewEnd;
                       fitViewStart();
                   }
                   // Mirrors the left move: while the character left of the caret is 'a' or 'n' in
                   // either case, the caret moves again, stepping over a whole 'ans'/'ANS' token.
                   if((viewEnd > caretOffset) && ((inputText.charAt(viewEnd - caretOffset - 1) == 'a') | (inputText.charAt(viewEnd - caretOffset - 1) == 'n')
                            | (inputText.charAt(viewEnd - caretOffset - 1) == 'A') | (inputText.charAt(viewEnd - caretOffset - 1) == 'N')))
                        keyPressed(-4);
               }
               else
               {
                  insertChar('\u00d7');
                  pressedKey = 4;
                  repaint();
                  serviceRepaints();
                  plainMode = false;
               }
         }
         break;
         case -5: // Dot symbol, or selection of text
         {
           if(!selectMode) {
               insertChar('.');
               pressedKey = 5;
           }
           else
               if(!plainMode) 
                   plainMode = true;
               else
               {
                  insertChar('.');
                  pressedKey = 5; 
                  repaint();
                  serviceRepaints();
                  plainMode = false;
               }
         }
         break;
         case 42: // Open parenthese
         {
           insertChar('(');
           pressedKey = 8;
         }
         break;
         case 35: // Close parenthese
         {
           insertChar(')');
           pressedKey = 10;
         }
         break;
        case 48: // Zero
        { 
          insertChar('0');
          pressedKey = 9;
        }
        break;
        case 49: // One        
          insertChar('1'); break;
        case 50: // Two
          insertChar('2'); break;
        case 51: // Three
          insertChar('3'); break;
        case 52: // Four
          insertChar('4'); break;
        case 53: // Five
          insertChar('5'); break;
        case 54: // Six
          insertChar('6'); break;
        case 55: // Seven
          insertChar('7'); break;
        case 56: // Eight
          insertChar('8'); break;
        case 57: // Nine
          insertChar('9'); break;
        case -8: //Removing symbol before caret
        {
            // Backspace works only with text present and the caret not at the window's left edge,
            // and removes the character at index viewEnd - caretOffset - 1.
            if((textLength > 0) & (caretOffset != viewEnd - viewStart)) 
            {
                inputText = inputText.substring(0, viewEnd - caretOffset - 1) + 
                inputText.substring(viewEnd - caretOffset);
                textLength--;
                // When scrolled, or when the window ended at the old end of the text, viewEnd
                // shrinks by one and the caret keeps its offset; & binds tighter than | here.
                if(((viewStart > 0) | (viewStart == 0) & (viewEnd == textLength + 1))) 
                {
                    --viewEnd;
                    
                }
                else if((viewStart == 0) & (viewEnd < textLength)) 
                {
                     // Unscrolled with text beyond the window, the window tries to take in the
                     // next character, and each branch leaves the caret at its old index minus
                     // one: viewEnd + 1 with caretOffset + 2, viewEnd unchanged with caretOffset +
                     // 1, or viewEnd - 1 with caretOffset unchanged. Example: viewEnd 8 and
                     // caretOffset 3 put the caret at 5; after the deletion it must be at 4, and 9
                     // - 5 = 4.
                     if(inputFont.substringWidth(inputText, 0, viewEnd + 1) <= width - 22) {
                         ++viewEnd;
                         caretOffset += 2;
                     }
                     else if(inputFont.substringWidth(inputText, 0, viewEnd) <= width - 22)
                         ++caretOffset;
                     else
                         --viewEnd;
                }
                fitViewStart();
                // A remaining 'n' or 'a' left of the caret means an 'ans'/'ANS' token was cut, so
                // the method calls itself until the whole token is gone: deleting 's' exposes 'n',
                // then 'a'.
                if((viewEnd > caretOffset) && ((inputText.charAt(viewEnd - caretOffset - 1) == 'n') | (inputText.charAt(viewEnd - caretOffset - 1) == 'a')
                        | (inputText.charAt(viewEnd - caretOffset - 1) == 'N') | (inputText.charAt(viewEnd - caretOffset - 1) == 'A')))
                    keyPressed(-8);
            }
        }
        break;
        case -7: // Evaluation of function
        {
            pressedKey = 7;
            
            //Passing string to a evaluator and receiving result if it exists.
            engine.expression = inputText;
            // The evaluator gets the whole string, not only the visible slice.
            resultText = engine.evaluate();
            // A result starting with Cyrillic 'O' is shown but not copied to engine.memoryA; any
            // other non-empty result is copied.
            if(resultText.length() > 0)
                if(resultText.charAt(0) != '\u041e')
                    engine.memoryA = resultText;
        }
        break;
       }
       }
       // Event handler of menu
       else
       {
           // Menu open: -2 and -1 step through the items, wrapping between 1 and the last, while
           // -3 and -4 jump to the first and last.
           switch(keyCode) {
               case -2:
                   menuIndex++;
                   if(menuIndex > menuLabels.length)
                   menuIndex = 1; 
               break;
               case -4: 
                    {
                       // Select last menu item.
                       menuIndex = menuLabels.length;
                    }
               break;
               case -3:
                    {
                       // Select first menu item.
                       menuIndex = 1;
                    }
               break;
               case -1:            
                    {
                       menuIndex--;
                       if(menuIndex <= 0)
                       menuIndex = menuLabels.length;                   
                    }
               break;
               case -7: // Right soft button acts as select           
                    {  
                       // The right button is shown pressed for one synchronous paint and cleared,
                       // then the -5 selection path runs through recursion.
                       pressedKey = 7;                       
                       repaint();
                       serviceRepaints();
                       pressedKey = 0;
                       keyPressed(-5);
                    }
               break;
               case -5: // Select button
                    { 
                       // Select handler - depending on menu item.
                       switch(menuIndex) { 
                           // Reset empties the text and the view; the result line is cleared only
                           // when it starts with Cyrillic 'O', so any other last result stays
                           // visible.
                           case 1: // Reset calculations.
                              inputText = "";
                              textLength = 0;
                              if(resultText.length() > 0)
                              if(resultText.charAt(0) == '\u041e')
                                  resultText = "";
                              viewStart = 0;
                              viewEnd = 0;
                              caretOffset = 0;
                              menuVisible = false;                                
                           break;
                           case 2: // Memorize current evaluation result.
                               // Stores the result in engine.memoryB under the same rule as
                               // memoryA (non-empty and not starting with Cyrillic 'O'); the menu
                               // closes either way.
                               if(resultText.length() > 0)
                               if(resultText.charAt(0) != '\u041e')
                                   engine.memoryB = resultText;
                               menuVisible = false;
                           break;
                           case 3: // Help button.
                               // Help and About return early, so the repaint at the end is skipped
                               // and menuVisible stays true: the menu is still open when the
                               // canvas is shown again.
                               docScreen = new TextScreen();
                               docScreen.loadText("/res/Help.cm");
                               docScreen.setTitle("Помощь");
                               CalcMini.instance.display.setCurrent(docScreen);
                               return;
                           case 4: // About button.
                               docScreen = new TextScreen();
                               docScreen.loadText("/res/About.cm");
                               docScreen.setTitle("О программе");
                               CalcMini.instance.display.setCurrent(docScreen);
                               return;
                           case 5: // Exit button.            
                               CalcMini.instance.destroyApp(true);                              
                           break;
                       }
                    }
               break;
           }
       }
       // Code -6 is checked in both modes after the switch, so it always toggles the menu; opening
       // selects item 1 and allocates the dimming buffer, closing drops it.
       if(keyCode == -6){ // Menu button
            pressedKey = 6;
            menuVisible = !menuVisible; //Becomes visible
            if(menuVisible) {
                menuIndex = 1; // Initial menu item index
                // The buffer covers every row above the menu panel at full width, matching the
                // first drawRGB in paint; 0xb0000000 is ARGB black with alpha 0xb0 (176 of 255).
                menuBackground = new int[
                     width * (height - symbolHeight * (menuCount + 1) - 1)];
                for(scratchIndex = 0; scratchIndex < menuBackground.length; scratchIndex++)
                    menuBackground[scratchIndex] = 0xb0000000;
            }
            else
                menuBackground = null; //Background is deleted by garbage collector
        }
       // serviceRepaints makes paint run before keyPressed returns, so the green pressed key is on
       // screen before keyReleased clears pressedKey.
       repaint(); //Forcing to repaint
       serviceRepaints(); //Immediate repaint
    }
       
    //Handles held keys: repeated actions and long-press functions.
    protected void keyRepeated(int keyCode) 
    {
        //Special event handler of calculator.
        if(!menuVisible) 
        {
        // Backspace always repeats while held; -3 and -4 repeat only in select mode, so outside it
        // holding them inserts just one symbol.
        if((keyCode == -8) | (selectMode & ((keyCode == -3) |
                (keyCode == -4)))) // Keys allowed to repeat.
            keyPressed(keyCode);
        // Long-press functions, once per press.
        if(keyArmed) 
        {
        // Each long-press action runs once per hold: it clears keyArmed, which only keyReleased
        // sets again while the menu is hidden.
        switch(keyCode) 
        {
            case -5: //Selection mode start
                {
                    // keyPressed has already handled this press: outside select mode it inserted
                    // '.', and in select mode with plainMode true it inserted '.' and cleared
                    // plainMode. The condition matches exactly those two cases, so the backspace
                    // removes that '.'; in caret mode the press only set plainMode, so nothing is
                    // deleted.
                    if((selectMode == false) | (selectMode &
                            (plainMode == false)))                        
                        keyPressed(-8);
                    selectMode = !selectMode;
                    // Leaving select mode snaps the view back to the end of the text with the
                    // caret at the end and restores plain insertion; entering it starts in
                    // caret-movement mode.
                    if(selectMode == false) {
                        viewEnd = textLength; 
                        caretOffset = 0;
                        fitViewStart();
                        plainMode = true;
                    }
                    else
                       plainMode = false;
                    keyArmed = false;
                }
            break;
            case 42:
                {
                    // The backspace first removes the '(' the initial press inserted and 'ans' is
                    // typed in its place; the same pattern swaps ')' for 'ANS' and '0' for √
                    // below.
                    keyPressed(-8);
                    insertChar('a');
                    insertChar('n');
                    insertChar('s');
                    keyArmed = false;
                }
            break;
            case 35: 
                {
                    keyPressed(-8);
                    insertChar('A');
                    insertChar('N');
                    insertChar('S');
                    keyArmed = false;
                }
            break;
            case 48:
                {
                    keyPressed(-8);
                    insertChar('\u221a');
                    keyArmed = false;
                }
            break;
        }
        }
        // After a long-press action, pressedKey is cleared so the key stops looking pressed while
        // still held; keyArmed stays false until release, so each later repeat of the hold does
        // this again.
        if(!keyArmed) {
            pressedKey = 0;
            repaint(); //Depress key.
   	    } //keyArmed = true when key was released.
        }
        else
        {    
            // With the menu open only -1 and -2 repeat, scrolling through the items.
            if((keyCode == -1) | (keyCode == -2))    
                keyPressed(keyCode);
        }    	
    }
    
    //Allow long-press functions again once the key is released.
    protected void keyReleased(int keyCode) {
        // keyArmed is restored only while the menu is hidden; the highlight is cleared either way.
        if(!menuVisible)
            keyArmed = true;
        pressedKey = 0;
        repaint();
    }
    
    //Repaint when the canvas is shown.
    protected void showNotify()
    {
        repaint();
        // System.gc only requests a collection, for example of a menu buffer released when the
        // menu closed.
        System.gc(); //Collect old garbage. Call Garbage Collector.
    }
    
    //There is no need for the canvas to repaint itself.
    protected void hideNotify() {
        System.gc(); //Collect old garbage too.
    }
}
