/*
 * Drives every screen of the card program from one canvas. keyPressed and handleSoftkeyCommand
 * route input by the screen field. paint draws the matching screen, and the per-game branches of
 * keyPressed change piles, the cursor and card animations directly. drawGameBoard deals a fresh
 * board once, checks for a win or a stuck Golf game, and steps the queued and moving cards on each
 * repaint. Saving writes a shared header and then a per-game block to record currentGame + 2;
 * loadGame reads the same fields in the same order, so each save method and its load method must
 * change together. Input and painting share fields such as screen, menuIndex, heldCard,
 * movingCount and queuedCount.
 */
package temp;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import unnamed.Card;
import unnamed.Pile;

/**
 * Canvas for the card games: routes keys per screen, paints every screen, and saves and restores
 * one game per record. Screen 12 is the game board. currentGame 0 to 7 picks the game; 8 means no
 * game is chosen.
 */
public final class SolitaireGameCanvas extends SolitaireCanvas {
    /**
     * The class declares no fields of its own. Every field it reads or writes, such as screen,
     * menuIndex and the pile arrays, is inherited from SolitaireCanvas.
     */
    public SolitaireGameCanvas(SolitaireTHQ parent) {
        super(parent);
    }

    /**
     * The command id is compared with each label field in turn rather than switched on, since the
     * labels are fields and not constants. Select and confirm reuse the per-screen key handlers by
     * passing KEY_NUM5, so a softkey press and a fire press take the same path through each
     * handler.
     */
    private void handleSoftkeyCommand(int command) {
        // Skip always ends the current startup screen through advanceState, whatever screen is
        // showing.
        if (command == skipLabel) {
            advanceState();
            return;
        }
        // Select is forwarded to the handler of the current screen as if 5 had been pressed.
        // Screens not listed here ignore it.
        if (command == selectLabel) {
            switch (screen) {
                case 3:
                    handleLanguageKey(KEY_NUM5);
                    return;
                case 4:
                    handleMusicPromptKey(KEY_NUM5);
                    return;
                case 5:
                    handleMainMenuKey(KEY_NUM5);
                    return;
                case 7:
                    handleQuitKey(KEY_NUM5);
                    return;
                case 10:
                    handleOptionsKey(KEY_NUM5);
                    return;
                case 15:
                    handleResetScoresKey(KEY_NUM5);
                    return;
                case 19:
                    handleSavedGameKey(KEY_NUM5);
                    return;
                case 20:
                    handleRestartKey(KEY_NUM5);
                    return;
                case 21:
                    handleSaveAndQuitKey(KEY_NUM5);
                    break;
                default:
                    break;
            }
            return;
        }
        // Quit works from any screen. It opens the quit prompt, screen 7, with its first row
        // highlighted.
        if (command == quitLabel) {
            menuIndex = 0;
            setState(7);
            return;
        }
        // Back command. Most screens reset the highlighted row (menuIndex) before switching, so the
        // next menu opens on its first item.
        if (command == backLabel) {
            switch (screen) {
                case 3:
                    menuIndex = 0;
                    setState(10);
                    return;
                case 4:
                    menuIndex = 0;
                    setState(10);
                    return;
                case 6:
                    menuIndex = 0;
                    setState(5);
                    return;
                case 7:
                    menuIndex = 0;
                    setState(5);
                    return;
                case 8:
                    menuIndex = 0;
                    setState(5);
                    return;
                case 9:
                    menuIndex = 0;
                    setState(5);
                    return;
                case 10:
                    menuIndex = 0;
                    setState(5);
                    return;
                case 11:
                    menuIndex = 0;
                    setState(5);
                    return;
                case 15:
                    menuIndex = 0;
                    setState(10);
                    return;
                // Screen 16 goes back to the main menu when no game is chosen, and to the rules
                // screen 9 when a game is.
                case 16:
                    menuIndex = 0;
                    if (currentGame == 8) {
                        setState(5);
                        return;
                    }
                    setState(9);
                    return;
                // Backing out of screen 17 drops the chosen game. resetGame runs before the game
                // setup screen 6 opens, so the next start deals from scratch.
                case 17:
                    currentGame = 8;
                    resetGame();
                    menuIndex = 0;
                    setState(6);
                    return;
                case 18:
                    // Leaving the pause overlay resumes the board. timeFrozen is cleared so
                    // drawGameBoard can restart the timer.
                    timeFrozen = false;
                    setState(12);
                    return;
                // Back from screen 19 leaves the saved record untouched and returns to the main
                // menu without loading it.
                case 19:
                    currentGame = 8;
                    menuIndex = 0;
                    setState(5);
                    return;
                // Both the restart prompt (20) and the save-and-quit prompt (21) go back to the
                // pause overlay, screen 18.
                case 20:
                    menuIndex = 0;
                    setState(18);
                    return;
                case 21:
                    menuIndex = 0;
                    setState(18);
                    break;
                default:
                    break;
            }
            return;
        }
        // textEndLabel leads to the rules screen 9 and textNextLabel to the controls screen 16,
        // with menuIndex left as it is.
        if (command == textEndLabel) {
            setState(9);
            return;
        }
        if (command == confirmLabel) {
            switch (screen) {
                case 6:
                    // Copies the toggle into timedGame before confirming, as handleGameSetupKey does on
                    // fire.
                    timedGame = timerChoice;
                    // On screen 6 a confirm starts the game only while the start row (2) is
                    // highlighted. From rows 0 or 1 it only moves the highlight to row 2, so
                    // starting takes a second confirm.
                    if (menuIndex == 2) {
                        handleGameSetupKey(KEY_NUM5);
                        return;
                    }
                    menuIndex = 2;
                    return;
                // Both result screens, 13 (win) and 14 (no more moves), share handleResultKey.
                case 13:
                    handleResultKey(KEY_NUM5);
                    return;
                case 14:
                    handleResultKey(KEY_NUM5);
                    break;
                case 17:
                    handleGameIntroKey(KEY_NUM5);
                    return;
                case 18:
                    handlePauseKey(KEY_NUM5);
                    return;
                default:
                    break;
            }
            return;
        }
        if (command == textNextLabel) {
            setState(16);
            return;
        }
        // Pause is refused while the cursor slides, a deal runs, or any card is moving or queued,
        // so the pause overlay never opens in the middle of an animation.
        if (command == pauseLabel && !cursorMoving && !dealInProgress && movingCount == 0 && queuedCount == 0) {
            pauseGame();
        }
    }

    /**
     * The whole area is first filled with the graphics' current colour, then the screen in the
     * screen field is drawn. While loadingImages is set only that fill happens. Softkeys are
     * painted last, so their labels lie over every screen.
     */
    public final void paint(Graphics graphics) {
        graphics.fillRect(0, 0, areaWidth, areaHeight);
        if (!loadingImages) {
            switch (screen) {
                case 0:
                    graphics.setClip(0, 0, areaWidth, areaHeight);
                    graphics.setColor(loadingScreenColor);
                    graphics.fillRect(0, 0, areaWidth, areaHeight);
                    // Text 0 is centred at the middle of the screen, and the loading bar sits one
                    // text line below it.
                    midlet.font.drawCentered(graphics, areaWidth / 2, areaHeight / 2, midlet.font.texts[0]);
                    graphics.setClip(0, 0, areaWidth, areaHeight);
                    graphics.setColor(0);
                    // Loading bar: a 6-pixel frame, a 5-pixel inner fill, and a 3-pixel bar scaled
                    // by loadCount / loadSteps. Example: inner width 100 and 3 of 12 loaded gives
                    // a 25-pixel bar.
                    graphics.drawRect(marginX, areaHeight / 2 + TextMetrics.lineHeight, areaWidth - 2 * marginX, 6);
                    graphics.setColor(loadingBarColor);
                    graphics.fillRect(marginX + 1, areaHeight / 2 + TextMetrics.lineHeight + 1,
                            areaWidth - (2 * marginX + 1), 5);
                    graphics.setColor(0);
                    graphics.fillRect(marginX + 2, areaHeight / 2 + TextMetrics.lineHeight + 2,
                            (areaWidth - (2 * marginX + 3)) * loadCount / loadSteps, 3);
                    break;
                case 1:
                    // Screens 1 and 2 draw one centred splash image: images[1] on black for screen
                    // 1, images[0] on splashColor for screen 2.
                    drawSplash(graphics, 0, images[1]);
                    break;
                case 2:
                    if (!loadingImages) {
                        drawSplash(graphics, splashColor, images[0]);
                    }
                    break;
                case 3:
                    if (!loadingImages) {
                        drawTableBackground(graphics);
                        // The language list is placed below the title panel. Its top adds the
                        // panel's top border twice and one text row to the title's y.
                        drawTextPanel(graphics, 0, 2 * marginY + bannerHeight, languagePromptTextId, true);
                        drawTextBox(graphics, images[2], languageTextIds,
                                2 * marginY + bannerHeight + menuRects[14][3] + 2 * menuRects[2][3], menuIndex);
                    }
                    break;
                case 4:
                    if (!loadingImages) {
                        drawTableBackground(graphics);
                        drawTextPanel(graphics, 0, 2 * marginY + bannerHeight, musicPromptTextId, true);
                        drawTextBox(graphics, images[2], noYesTextIds, marginY + gap, menuIndex);
                    }
                    break;
                case 5:
                    if (!loadingImages) {
                        drawTableBackground(graphics);
                        graphics.setClip(0, 0, areaWidth, areaHeight);
                        drawTextBox(graphics, images[2], mainMenuTextIds, bannerHeight, menuIndex);
                    }
                    break;
                case 6:
                    if (!loadingImages) {
                        drawTableBackground(graphics);
                        graphics.setClip(0, 0, areaWidth, areaHeight);
                        // images[12] is tiled from both edges toward the centre while the tiles
                        // and the centre banner are narrower than the screen. Example: area 240,
                        // bannerWidth 120 and tile 20 run i from 0 to 2 (120, 160, 200 are below
                        // 240), so three tiles on each side cover 60 pixels around a 120-pixel
                        // banner.
                        for (int i = 0; bannerWidth + i * 2 * bannerTileWidth < areaWidth; i++) {
                            graphics.drawImage(images[12], i * bannerTileWidth, marginY, 0);
                            graphics.drawImage(images[12], areaWidth - (i + 1) * bannerTileWidth, marginY, 0);
                        }
                        // Anchor 17 is HCENTER | TOP in MIDP Graphics, so the banner image is
                        // centred on the middle of the screen.
                        graphics.drawImage(images[3], areaWidth / 2, marginY, 17);
                        drawTextPanel(graphics, 0, 2 * marginY + bannerHeight, gamesTitleTextId, true);
                        // top is the y of the game picker row. It lies below the banner, the title
                        // panel borders and one text row, plus three margins.
                        int top = 3 * marginY + bannerHeight + menuRects[2][3] + menuRects[3][3] + menuRects[14][3];
                        int rowHeight = gameTitleHeight;
                        drawNinePatch(graphics, images[2], -5, top + rowHeight + marginY / 2 - 3, areaWidth + 40, 10, 2);
                        int highlightY;
                        // Moves the highlight band to row menuIndex: 0 is the game picker, 1 the
                        // toggle, 2 the start item; any other value falls to a lower row.
                        if (menuIndex == 0) {
                            // Row 0 centres the band on the taller game title. The other rows use
                            // the band height (menuRects[17][3]) as their row height.
                            highlightY = top + (rowHeight - menuRects[17][3]) / 2;
                        } else if (menuIndex == 1) {
                            highlightY = top + rowHeight + marginY / 2;
                        } else if (menuIndex == 2) {
                            highlightY = top + rowHeight + marginY / 2 + menuRects[17][3] + marginY / 4;
                        } else {
                            highlightY = top + rowHeight + marginY / 2 + 2 * menuRects[17][3] + marginY / 2;
                        }
                        // The highlight tile is repeated across the width, and the + 1 covers a
                        // partial tile at the right edge. Example: width 240 and a 50-pixel tile
                        // draw 5 tiles reaching x 250.
                        for (int i = 0; i < areaWidth / menuRects[17][2] + 1; i++) {
                            drawSprite(graphics, images[2], menuRects[17], i * menuRects[17][2], highlightY);
                        }
                        // The chosen title is centred. The next game, gameChoice + 1, is cut in
                        // half at the left edge, and the previous one, (gameChoice + 7) % 8, at
                        // the right edge; adding 7 modulo 8 steps back one without going negative.
                        // Example: gameChoice 0 shows game 1 on the left and game 7 on the right.
                        drawSprite(graphics, images[10], getGameTitleBounds(gameChoice), (areaWidth - gameTitleWidth) / 2, top);
                        drawSprite(graphics, images[10], getGameTitleBounds((gameChoice + 1) % 8), -gameTitleWidth / 2, top);
                        drawSprite(graphics, images[10], getGameTitleBounds((gameChoice + 7) % 8), areaWidth - gameTitleWidth / 2,
                                top);
                        // Arrow sprites flank the centred title. menuRects[12] ends one arrow
                        // width left of it, and menuRects[13] starts one arrow width right of it.
                        drawSprite(graphics, images[2], menuRects[12], (areaWidth - gameTitleWidth) / 2 - 2 * menuRects[12][2],
                                top + (gameTitleHeight - menuRects[12][3]) / 2);
                        drawSprite(graphics, images[2], menuRects[13],
                                (areaWidth - gameTitleWidth) / 2 + gameTitleWidth + menuRects[13][2],
                                top + (gameTitleHeight - menuRects[13][3]) / 2);
                        int optionY = top + (rowHeight + marginY / 2);
                        // The timer row reads texts[35] followed by the no/yes word picked by
                        // timerChoice. The same string is built again below and measured to place
                        // the arrows.
                        midlet.font.drawWrapped(graphics, areaWidth / 2, optionY + (menuRects[14][3] - TextMetrics.lineHeight) / 2,
                                areaWidth, 1, 1,
                                new StringBuffer().append(midlet.font.texts[35])
                                        .append(midlet.font.texts[noYesTextIds[timerChoice]]).toString(),
                                true);
                        // The left arrow starts three arrow widths left of the text, so it ends
                        // two widths before the text. The right arrow starts two widths past the
                        // text end, so both arrows leave the same gap.
                        drawSprite(graphics, images[2], menuRects[12],
                                (areaWidth - TextMetrics.textWidth(new StringBuffer().append(midlet.font.texts[35])
                                        .append(midlet.font.texts[noYesTextIds[timerChoice]]).toString())) / 2
                                        - 3 * menuRects[12][2],
                                optionY + (menuRects[14][3] - menuRects[12][3]) / 2);
                        drawSprite(graphics, images[2], menuRects[13],
                                (areaWidth + TextMetrics.textWidth(new StringBuffer().append(midlet.font.texts[35])
                                        .append(midlet.font.texts[noYesTextIds[timerChoice]]).toString())) / 2
                                        + 2 * menuRects[13][2],
                                optionY + (menuRects[14][3] - menuRects[13][3]) / 2);
                        // The start row sits one band height plus a quarter margin below the timer
                        // row. This matches the band position chosen for menuIndex 2 above.
                        int startY = optionY + (menuRects[17][3] + marginY / 4);
                        midlet.font.drawWrapped(graphics, areaWidth / 2, startY + (menuRects[14][3] - TextMetrics.lineHeight) / 2,
                                areaWidth, 1, 1, midlet.font.texts[13], true);
                    }
                    break;
                case 7:
                    // Screen 7 is a no/yes prompt drawn over the table background. Its answer box
                    // starts one gap below the top margin.
                    drawTableBackground(graphics);
                    drawTextPanel(graphics, 0, 2 * marginY + bannerHeight, quitPromptTextId, true);
                    drawTextBox(graphics, images[2], noYesTextIds, marginY + gap, menuIndex);
                    break;
                case 8:
                    drawAboutScreen(graphics);
                    break;
                case 9:
                    drawRulesScreen(graphics);
                    break;
                case 10:
                    drawTableBackground(graphics);
                    drawTextPanel(graphics, 0, 2 * marginY + bannerHeight, optionsTitleTextId, true);
                    drawTextBox(graphics, images[2], optionsMenuTextIds, marginY + gap, menuIndex);
                    break;
                case 11:
                    drawScoresScreen(graphics);
                    break;
                case 12:
                    if (!loadingImages) {
                        drawGameBoard(graphics);
                    }
                    break;
                case 13:
                    drawResultScreen(graphics);
                    break;
                case 14:
                    drawResultScreen(graphics);
                    break;
                case 15:
                    drawResetScoresScreen(graphics);
                    break;
                case 16:
                    drawControlsScreen(graphics);
                    break;
                case 17:
                    drawGameIntroScreen(graphics);
                    break;
                case 18:
                    drawPauseScreen(graphics);
                    break;
                case 19:
                    drawTableBackground(graphics);
                    drawTextPanel(graphics, 0, 2 * marginY + bannerHeight, savedGameTitleTextId, true);
                    drawTextBox(graphics, images[2], savedGameMenuTextIds, marginY + 3 * gap, menuIndex);
                    break;
                // Prompts 20 and 21 draw the live board first, then the question panel and a
                // no/yes box on top of it.
                case 20:
                    drawGameBoard(graphics);
                    drawTextPanel(graphics, 0, 2 * marginY, restartPromptTextId, true);
                    drawTextBox(graphics, images[2], noYesTextIds, marginY + gap, menuIndex);
                    break;
                case 21:
                    drawGameBoard(graphics);
                    drawTextPanel(graphics, 0, 2 * marginY, quitToMenuPromptTextId, true);
                    drawTextBox(graphics, images[2], noYesTextIds, marginY + gap, menuIndex);
                    break;
                default:
                    break;
            }
        }
        // Softkeys are skipped while images load, as the screens are.
        if (!loadingImages) {
            paintSoftkeys(graphics);
        }
    }

    /**
     * -10 is ignored outright, and -6 and -7 go to the softkey handler. Every other key goes to
     * the handler of the current screen. gameAction is stored in a field first, so each handler
     * can test either the raw digit key or the mapped action.
     */
    protected final void keyPressed(int keyCode) {
        if (keyCode == -10) {
            return;
        }
        try {
            // The call to music.getState sits inside a try, so an exception from the player is
            // only logged and key handling goes on.
            if (music != null) {
                music.getState();
            }
        } catch (Exception exception) {
            System.out.println("erreur keyPressed");
        }
        try {
            // gameAction holds the game action for this key. -10000 matches no action when the
            // device cannot map the key, so only raw key codes then apply.
            gameAction = getGameAction(keyCode);
        } catch (Exception exception) {
            gameAction = -10000;
        }
        // -6 and -7 are routed to the left and right softkey commands before any screen switch, so
        // they act the same on every screen.
        if (keyCode == -6) {
            handleSoftkeyCommand(leftSoftkey);
            return;
        }
        if (keyCode == -7) {
            handleSoftkeyCommand(rightSoftkey);
            return;
        }
        switch (screen) {
            case 1:
                // The splash screens 1 and 2 move on only with 5 or fire. Other keys are dropped.
                if (keyCode == KEY_NUM5 || gameAction == FIRE) {
                    advanceState();
                }
                return;
            case 2:
                if (keyCode == KEY_NUM5 || gameAction == FIRE) {
                    advanceState();
                }
                return;
            case 3:
                handleLanguageKey(keyCode);
                return;
            case 4:
                handleMusicPromptKey(keyCode);
                return;
            case 5:
                handleMainMenuKey(keyCode);
                return;
            case 6:
                handleGameSetupKey(keyCode);
                return;
            case 7:
                handleQuitKey(keyCode);
                return;
            case 8:
                if (keyCode != KEY_NUM2 && gameAction != UP) {
                    // Scroll down stops once scrollLastLine + 1 would pass the last line (scrollLineCount).
                    // scrollFirstLine and scrollLastLine always move together.
                    if ((keyCode == KEY_NUM8 || gameAction == DOWN) && scrollLastLine + 1 <= scrollLineCount) {
                        scrollFirstLine++;
                        scrollLastLine++;
                    }
                } else if (scrollFirstLine - 1 > 0) {
                    scrollFirstLine--;
                    scrollLastLine--;
                }
                return;
            // On the rules screen, up and down scroll as on screen 8. Left and right change the
            // game shown only when no game is chosen; with a game chosen the text stays fixed to
            // it.
            case 9:
                if (keyCode != KEY_NUM2 && gameAction != UP) {
                    if (keyCode != KEY_NUM8 && gameAction != DOWN) {
                        if ((keyCode == KEY_NUM6 || gameAction == RIGHT) && currentGame == 8) {
                            // Right steps menuIndex forward modulo the rules list. Left adds 7,
                            // which steps back by one when rulesTextIds has 8 entries. Example:
                            // menuIndex 0 with 8 entries goes to 7.
                            menuIndex = (menuIndex + 1) % rulesTextIds.length;
                            // After the game changes, setupScroll rebuilds the scroll window for
                            // the new rules text. The height passed is the area height minus the
                            // banner, the title panel, the name row and their borders.
                            setupScroll(areaHeight - (bannerHeight / 2 + 2 * marginY + bannerHeight + menuRects[2][3] + menuRects[3][3]
                                    + menuRects[14][3] + menuRects[2][3] + menuRects[14][3]), rulesTextIds[menuIndex]);
                        } else if ((keyCode == KEY_NUM4 || gameAction == LEFT) && currentGame == 8) {
                            menuIndex = (menuIndex + 7) % rulesTextIds.length;
                            setupScroll(areaHeight - (bannerHeight / 2 + 2 * marginY + bannerHeight + menuRects[2][3] + menuRects[3][3]
                                    + menuRects[14][3] + menuRects[2][3] + menuRects[14][3]), rulesTextIds[menuIndex]);
                        }
                    } else if (scrollLastLine + 1 <= scrollLineCount) {
                        scrollFirstLine++;
                        scrollLastLine++;
                    }
                } else if (scrollFirstLine - 1 > 0) {
                    scrollFirstLine--;
                    scrollLastLine--;
                }
                return;
            case 10:
                handleOptionsKey(keyCode);
                return;
            case 11:
                // The best scores screen cycles the game shown with left and right, using the same
                // + 1 and + 7 modulo steps as the rules screen.
                if (keyCode != KEY_NUM6 && gameAction != RIGHT) {
                    if (keyCode == KEY_NUM4 || gameAction == LEFT) {
                        menuIndex = (menuIndex + 7) % gameNameTextIds.length;
                    }
                    return;
                }
                menuIndex = (menuIndex + 1) % gameNameTextIds.length;
                return;
            case 12:
                // Board input is dropped while cards move or a completed set is being removed
                // (completedRunPile not -1), so state changes only between animations.
                if (movingCount == 0 && queuedCount == 0 && completedRunPile == -1) {
                    // fire is ignored while the cursor is still sliding. direction is true for any
                    // of the four arrows or their digit keys 2, 4, 6 and 8.
                    boolean fire = (keyCode == KEY_NUM5 || gameAction == FIRE) && !cursorMoving;
                    boolean direction = keyCode == KEY_NUM6 || gameAction == RIGHT || keyCode == KEY_NUM4 || gameAction == LEFT
                            || keyCode == KEY_NUM2 || gameAction == UP || keyCode == KEY_NUM8 || gameAction == DOWN;
                    switch (currentGame) {
                        case 0:
                            // Without fire, only the four directions do anything, and they only
                            // move the cursor.
                            if (!fire) {
                                if (!direction || movingCount != 0 || queuedCount != 0) {
                                    return;
                                }
                                moveKlondikeCursor(gameAction);
                                return;
                            }
                            // Fire on the stock, with the cursor off the tableau on the column of
                            // foundations[0], turns drawCount cards through turnStock while the
                            // stock holds cards. Once it is empty, the press only drops any held
                            // selection.
                            if (!cursorOnTableau && cursorPile == foundations[0].column) {
                                if (foundations[0].count > 0) {
                                    turnStock(drawCount);
                                    return;
                                }
                                if (heldCard != null) {
                                    // A held tableau run is unselected from the top of its source
                                    // column downward, stopping at the first card that is not
                                    // selected.
                                    if (heldCard.inTableau) {
                                        Pile source = columns[heldCard.column];
                                        for (int j = source.count - 1; j >= 0 && source.cards[j].selected; j--) {
                                            source.cards[j].selected = false;
                                        }
                                    } else {
                                        // A card held on a foundation is found by offsetting from
                                        // firstFoundation by how far the card's column lies past
                                        // that foundation's column. Example: firstFoundation 2,
                                        // foundations[2] in column 9 and a card in column 11 give
                                        // index 4.
                                        foundations[firstFoundation + heldCard.column - foundations[firstFoundation].column]
                                                .top().selected = false;
                                    }
                                    heldCard = null;
                                    return;
                                }
                                return;
                            }
                            handleKlondikeSelect();
                            return;
                        case 1: {
                            if (!fire) {
                                if (!direction || movingCount != 0 || queuedCount != 0) {
                                    return;
                                }
                                moveSpiderCursor(gameAction);
                                return;
                            }
                            // cursorPile indexes columns here, so the pile is read before knowing
                            // whether the cursor is on the tableau.
                            Pile pile = columns[cursorPile];
                            if (cursorOnTableau) {
                                if (heldCard != null) {
                                    // A second press on the held column is recognised by its
                                    // selected top card, and it clears the selection without
                                    // moving anything.
                                    if (pile.count > 0 && pile.top().selected) {
                                        for (int j = pile.count - 1; j >= 0 && pile.cards[j].selected; j--) {
                                            pile.cards[j].selected = false;
                                        }
                                        heldCard = null;
                                        return;
                                    }
                                    // An empty target accepts any run. A non-empty one needs
                                    // isOneRankBelow; otherwise the selection is dropped.
                                    if (pile.count != 0 && (pile.count <= 0 || !isOneRankBelow(heldCard, pile.top()))) {
                                        Pile source = columns[heldCard.column];
                                        for (int j = source.count - 1; j >= 0 && source.cards[j].selected; j--) {
                                            source.cards[j].selected = false;
                                        }
                                        heldCard = null;
                                        return;
                                    }
                                    // sourcePile keeps the held card's column as it was before
                                    // moveSequence, so both the source and the target columns get
                                    // their run start recomputed afterwards.
                                    int sourcePile = heldCard.column;
                                    moveSequence();
                                    // cursorCard is set to the target pile's endIndex minus
                                    // startIndex. The cursor slides to the row after it, 10 pixels
                                    // per row below tableauY.
                                    cursorCard = pile.endIndex - pile.startIndex;
                                    startCursorMove(cursorDrawX, tableauY + (cursorCard + 1) * 10);
                                    updateSpiderRunStart(sourcePile);
                                    updateSpiderRunStart(cursorPile);
                                    // A run is complete when the column's run start (selectedCard)
                                    // is a King (13) and the top is an Ace (1) of the same suit.
                                    // completedRunPile then blocks board input, and completedRuns
                                    // counts toward the Spider win at 8.
                                    if (pile.selectedCard.rank == 13 && pile.top().rank == 1
                                            && pile.selectedCard.suit == pile.top().suit) {
                                        completedRunPile = cursorPile;
                                        completedRuns++;
                                    }
                                    return;
                                }
                                // With nothing held, fire on a non-empty column picks up cards
                                // through pickUpSpiderRun. An empty column ignores the press.
                                if (pile.count > 0) {
                                    pickUpSpiderRun();
                                    return;
                                }
                                return;
                            }
                            // Fire off the tableau works on the stock, and it first drops any held
                            // selection so a deal never carries a selection with it.
                            if (heldCard != null) {
                                Pile source = columns[heldCard.column];
                                for (int j = source.count - 1; j >= 0 && source.cards[j].selected; j--) {
                                    source.cards[j].selected = false;
                                }
                                heldCard = null;
                            }
                            // Fire on the stock deals one card to every column, each animated in 4
                            // frames. A null is queued after the last stock card so the board loop
                            // sets dealtOut when it is reached.
                            if (foundations[0].count > 0) {
                                for (int column = 0; column < pileCount; column++) {
                                    Card card = foundations[0].top();
                                    Pile target = columns[column];
                                    // dealCount counts the cards left in the stock and drops by
                                    // one for each card dealt.
                                    dealCount--;
                                    target.push(card);
                                    updateSpiderRunStart(column);
                                    foundations[0].pop();
                                    // Motion uses 24.8 fixed point, with positions and steps
                                    // shifted left 8 bits. Example: a 100-pixel move over 4 frames
                                    // steps 6400 per frame, which is 25 pixels.
                                    card.fixedX = card.x << 8;
                                    card.fixedY = card.y << 8;
                                    card.targetX = column * columnWidth;
                                    // The first card of a column lands at tableauY. When count - 1
                                    // is within lastVisibleRow and endIndex + startIndex equals
                                    // count - 2, the card lands 10 pixels below the card at
                                    // endIndex. Otherwise it lands on that card's y.
                                    if (target.count == 1) {
                                        card.targetY = tableauY;
                                    } else if (target.count - 1 <= lastVisibleRow
                                            && target.endIndex + target.startIndex == target.count - 2) {
                                        card.targetY = target.cards[target.endIndex].y + 10;
                                    } else {
                                        card.targetY = target.cards[target.endIndex].y;
                                    }
                                    // moveDistance is the Manhattan length of this card's trip.
                                    // Each pass of the loop overwrites it, so after the deal it
                                    // holds the last card's trip.
                                    moveDistance = Math.abs(card.targetX - card.x) + Math.abs(card.targetY - card.y);
                                    card.frameCount = 4;
                                    card.frame = 0;
                                    card.stepX = ((card.targetX - card.x) << 8) / card.frameCount;
                                    card.stepY = ((card.targetY - card.y) << 8) / card.frameCount;
                                    // face 0 on a card that is not yet placed selects the turning
                                    // animation in drawGameBoard, and on arrival face becomes 1.
                                    // hidden stays set until the card lands.
                                    card.face = 0;
                                    card.inTableau = true;
                                    card.selected = false;
                                    card.column = column;
                                    card.hidden = true;
                                    // queuedCards is released into movingCards one card at a time
                                    // by drawGameBoard, so the cards of one deal land one after
                                    // another.
                                    queuedCards[queuedCount++] = card;
                                    refreshPile(column);
                                    if (foundations[0].count == 0) {
                                        queuedCards[queuedCount++] = null;
                                    }
                                }
                                // After the deal every column is checked for a complete
                                // King-to-Ace run of one suit. For each hit the cursor moves there
                                // and the run is counted. With two hits, the cursor and
                                // completedRunPile end on the later column.
                                for (int column = 0; column < pileCount; column++) {
                                    Pile target = columns[column];
                                    if (target.selectedCard.rank == 13 && target.top().rank == 1
                                            && target.selectedCard.suit == target.top().suit) {
                                        cursorPile = column;
                                        cursorCard = columns[column].count - 1;
                                        cursorOnTableau = true;
                                        startCursorMove(cursorPile * columnWidth, tableauY + cursorCard * 10 + 10);
                                        completedRunPile = column;
                                        completedRuns++;
                                    }
                                }
                            }
                            return;
                        }
                        case 2:
                            if (!fire) {
                                if (!direction || movingCount != 0 || queuedCount != 0) {
                                    return;
                                }
                                moveTriPeaksCursor(gameAction);
                                return;
                            }
                            // Fire on the stock plays its top card when nothing is moving. If the
                            // stock is then empty, the cursor jumps up to the tableau. Otherwise
                            // it goes to the new stock top, 2 pixels further right per card left.
                            // Example: dealCount 10 puts it 25 pixels into the stock column.
                            if (!cursorOnTableau) {
                                if (movingCount == 0 && dealCount > 0) {
                                    playTriPeaksCard(foundations[0].top());
                                }
                                if (dealCount == 0) {
                                    moveTriPeaksCursor(UP);
                                    return;
                                }
                                cursorX = foundations[0].column * columnWidth + ((dealCount - 1) << 1) + 7;
                                cursorY = stockY + 10;
                                startCursorMove(cursorX, cursorY);
                                return;
                            }
                            // tableau is indexed [row][column], so cursorCard is the row and
                            // cursorPile the column. A card plays only when isAdjacentRank accepts
                            // it against the waste top in foundations[1].
                            if (movingCount == 0 && queuedCount == 0
                                    && isAdjacentRank(tableau[cursorCard][cursorPile], foundations[1].top())) {
                                playTriPeaksCard(tableau[cursorCard][cursorPile]);
                                // Playing a card from row 3 adds to peaksCleared, and 3 of them
                                // count as a win in drawGameBoard.
                                if (cursorCard == 3) {
                                    peaksCleared++;
                                }
                                // When the removed card's left neighbour is also gone, tableau[row
                                // + 1][column - 1] is turned over. When the right neighbour is
                                // gone, tableau[row + 1][column] is turned over. Row 3 and the
                                // edge columns 0 and 9 are excluded, so the indexes stay inside
                                // the 4 by 10 grid.
                                if (cursorPile != 0 && cursorCard != 3 && tableau[cursorCard][cursorPile - 1] == null
                                        && tableau[cursorCard + 1][cursorPile - 1] != null) {
                                    queueCardFlip(tableau[cursorCard + 1][cursorPile - 1]);
                                }
                                if (cursorPile != 9 && cursorCard != 3 && tableau[cursorCard][cursorPile + 1] == null
                                        && tableau[cursorCard + 1][cursorPile] != null) {
                                    queueCardFlip(tableau[cursorCard + 1][cursorPile]);
                                }
                                // After a play the cursor moves right from the left half (column
                                // below 5) and left otherwise, looking for the next card. Once all
                                // three peaks are cleared it moves down instead.
                                if (peaksCleared != 3) {
                                    if (cursorPile < 5) {
                                        moveTriPeaksCursor(RIGHT);
                                        return;
                                    }
                                    moveTriPeaksCursor(LEFT);
                                    return;
                                }
                                moveTriPeaksCursor(DOWN);
                            }
                            return;
                        case 3:
                            if (!fire) {
                                if (!direction || movingCount != 0 || queuedCount != 0) {
                                    return;
                                }
                                moveFreeCellCursor(gameAction);
                                return;
                            }
                            handleFreeCellSelect();
                            return;
                        case 4:
                            if (!fire) {
                                if (!direction || movingCount != 0 || queuedCount != 0) {
                                    return;
                                }
                                moveGolfCursor(gameAction);
                                return;
                            }
                            if (!cursorOnTableau) {
                                // Golf: fire on the stock turns a card. An empty stock queues a
                                // null marker so the board loop sets dealtOut.
                                if (movingCount == 0 && dealCount > 0) {
                                    startCardMove(foundations[0].top(), false);
                                }
                                if (dealCount == 0) {
                                    // The null goes straight into movingCards. drawGameBoard
                                    // treats a null at index 0 as the end of the stock and sets
                                    // dealtOut.
                                    movingCards[movingCount++] = null;
                                    return;
                                }
                                return;
                            }
                            if (columns[cursorPile].count > 0) {
                                Pile pile = columns[cursorPile];
                                // A tableau top plays only onto the waste when isAdjacentRank
                                // allows it and nothing is moving. The cursor then goes up one
                                // card.
                                if (movingCount == 0 && queuedCount == 0 && isAdjacentRank(pile.top(), foundations[1].top())) {
                                    startCardMove(pile.top(), false);
                                    // If the column reads empty after startCardMove, the cursor
                                    // goes to the first slot at tableauY + 10. Otherwise it goes
                                    // to 10 pixels per remaining card below tableauY.
                                    if (pile.count == 0) {
                                        cursorY = tableauY + 10;
                                    } else {
                                        cursorY = tableauY + pile.count * 10;
                                    }
                                    startCursorMove(cursorPile * columnWidth + 7, cursorY);
                                    cursorCard--;
                                }
                            }
                            return;
                        case 5:
                            if (!fire) {
                                if (!direction || movingCount != 0 || queuedCount != 0) {
                                    return;
                                }
                                moveCanfieldCursor(gameAction);
                                return;
                            }
                            // Canfield's stock works like Klondike's: turnStock while it holds
                            // cards, and a press on the empty stock only drops the held selection.
                            if (!cursorOnTableau && cursorPile == foundations[0].column) {
                                if (foundations[0].count > 0) {
                                    turnStock(drawCount);
                                    return;
                                }
                                if (heldCard != null) {
                                    if (heldCard.inTableau) {
                                        Pile source = columns[heldCard.column];
                                        for (int j = source.count - 1; j >= 0 && source.cards[j].selected; j--) {
                                            source.cards[j].selected = false;
                                        }
                                    } else {
                                        // A card held on a foundation is looked up at index column
                                        // - firstFoundation - 1, and its selected flag is cleared.
                                        foundations[heldCard.column - firstFoundation - 1].top().selected = false;
                                    }
                                    heldCard = null;
                                    return;
                                }
                                return;
                            }
                            handleCanfieldSelect();
                            return;
                        case 6: {
                            if (!fire) {
                                if (!direction || movingCount != 0 || queuedCount != 0) {
                                    return;
                                }
                                moveScorpionCursor(gameAction);
                                return;
                            }
                            Pile pile = columns[cursorPile];
                            if (cursorOnTableau) {
                                if (heldCard != null) {
                                    // A second press on the held column, known by its selected top
                                    // card, clears the selection and moves nothing.
                                    if (pile.count > 0 && pile.top().selected) {
                                        for (int j = pile.count - 1; j >= 0 && pile.cards[j].selected; j--) {
                                            pile.cards[j].selected = false;
                                        }
                                        heldCard = null;
                                        return;
                                    }
                                    // Scorpion: only a King starts an empty column. Otherwise the
                                    // held card must be one rank below the target top
                                    // (isOneRankBelowSameSuit).
                                    if (pile.count == 0 && heldCard.rank == 13
                                            || pile.count > 0 && isOneRankBelowSameSuit(heldCard, pile.top())) {
                                        moveSequence();
                                        cursorCard = pile.endIndex - pile.startIndex;
                                        startCursorMove(cursorDrawX, tableauY + (cursorCard + 1) * 10);
                                        // When the move leaves an Ace on top, the loop walks up
                                        // through face-up cards while each one is a rank below the
                                        // card above it in the same suit. If the walk stops on a
                                        // King, the column holds a complete run. Example: a
                                        // King-to-Ace run in cards 0 to 12 stops at index 0, which
                                        // holds the King.
                                        if (pile.count > 0 && pile.top().rank == 1) {
                                            int j;
                                            for (j = pile.count - 1; j > 0 && pile.cards[j - 1].isFaceUp()
                                                    && isOneRankBelowSameSuit(pile.cards[j], pile.cards[j - 1]); j--) {
                                            }
                                            if (pile.cards[j].rank == 13) {
                                                completedRunPile = cursorPile;
                                                completedRuns++;
                                            }
                                            return;
                                        }
                                        return;
                                    }
                                    Pile source = columns[heldCard.column];
                                    for (int j = source.count - 1; j >= 0 && source.cards[j].selected; j--) {
                                        source.cards[j].selected = false;
                                    }
                                    heldCard = null;
                                    return;
                                }
                                // With nothing held, every card from cursorCard (offset by
                                // startIndex) to the top is selected. heldCard is the deepest
                                // selected card, the one a move is tested with.
                                if (pile.count > 0) {
                                    for (int j = cursorCard + pile.startIndex; j < pile.count; j++) {
                                        pile.cards[j].selected = true;
                                    }
                                    heldCard = pile.cards[cursorCard + pile.startIndex];
                                    return;
                                }
                                return;
                            }
                            if (heldCard != null) {
                                Pile source = columns[heldCard.column];
                                for (int j = source.count - 1; j >= 0 && source.cards[j].selected; j--) {
                                    source.cards[j].selected = false;
                                }
                                heldCard = null;
                            }
                            // Scorpion stock: deals into successive columns, skipping columns
                            // marked unused (size -1), with 2-frame moves and the card shown face
                            // up at once (face 1).
                            int column = 0;
                            while (dealCount > 0) {
                                Pile target = columns[column];
                                // Columns whose count is -1 are passed over, but column still
                                // advances. The loop runs until dealCount reaches 0, so the
                                // remaining cards go to the first live columns in order.
                                if (target.count != -1) {
                                    Card card = foundations[0].top();
                                    dealCount--;
                                    target.push(card);
                                    foundations[0].pop();
                                    card.fixedX = card.x << 8;
                                    card.fixedY = card.y << 8;
                                    card.targetX = column * columnWidth;
                                    if (target.count == 1) {
                                        card.targetY = tableauY;
                                    } else if (target.count - 1 <= lastVisibleRow
                                            && target.endIndex + target.startIndex == target.count - 2) {
                                        card.targetY = target.cards[target.endIndex].y + 10;
                                    } else {
                                        card.targetY = target.cards[target.endIndex].y;
                                    }
                                    // Scorpion deal moves take 2 frames each, half as many as the
                                    // Spider deal above.
                                    card.frameCount = 2;
                                    card.frame = 0;
                                    card.stepX = ((card.targetX - card.x) << 8) / card.frameCount;
                                    card.stepY = ((card.targetY - card.y) << 8) / card.frameCount;
                                    card.face = 1;
                                    card.inTableau = true;
                                    card.selected = false;
                                    card.column = column;
                                    card.hidden = true;
                                    queuedCards[queuedCount++] = card;
                                    refreshPile(column);
                                    if (foundations[0].count == 0) {
                                        queuedCards[queuedCount++] = null;
                                    }
                                }
                                column++;
                            }
                            // Each dealt-to column with an Ace on top is checked for a full run.
                            for (int k = 0; k < pileCount; k++) {
                                pile = columns[k];
                                if (pile.count > 0 && pile.top().rank == 1) {
                                    int j;
                                    for (j = pile.count - 1; j > 0 && pile.cards[j - 1].isFaceUp()
                                            && isOneRankBelowSameSuit(pile.cards[j], pile.cards[j - 1]); j--) {
                                    }
                                    if (pile.cards[j].rank == 13) {
                                        cursorPile = k;
                                        cursorCard = columns[k].count - 1;
                                        cursorOnTableau = true;
                                        // cursorX is set as well, 7 pixels into the column, the
                                        // same offset other branches use for the cursor.
                                        cursorX = cursorPile * columnWidth + 7;
                                        startCursorMove(cursorX, tableauY + cursorCard * 10 + 10);
                                        completedRunPile = k;
                                        completedRuns++;
                                    }
                                }
                            }
                            return;
                        }
                        case 7: {
                            if (!fire) {
                                if (!direction || movingCount != 0 || queuedCount != 0) {
                                    return;
                                }
                                movePairsCursor(gameAction);
                                return;
                            }
                            // Pairs: the grid is indexed [column][row]. A card is picked up, then
                            // matched with another top using isSameRank.
                            Pile pile = tableauPiles[cursorPile][cursorCard];
                            if (heldCard != null) {
                                // Pressing the held pile again only unselects its top card.
                                if (pile.count > 0 && pile.top().selected) {
                                    pile.top().selected = false;
                                    heldCard = null;
                                    heldCardRow = -1;
                                    return;
                                }
                                // On a rank match both cards are discarded. heldCardRow is needed
                                // because a grid cell is addressed by column and row, and the card
                                // itself only records its column.
                                if (pile.count > 0 && isSameRank(heldCard, pile.top())) {
                                    int sourceColumn = heldCard.column;
                                    discardPairsCard(heldCard, heldCardRow);
                                    discardPairsCard(pile.top(), -1);
                                    // When either pile has one card left after the discards, that
                                    // card is turned over. For the target pile the cursor also
                                    // slides to the cell. Example: row 2, cardHeight 40 and
                                    // cardMargin 3 put it 105 pixels below tableauY.
                                    if (tableauPiles[sourceColumn][heldCardRow].count == 1) {
                                        queueCardFlip(tableauPiles[sourceColumn][heldCardRow].top());
                                    }
                                    if (pile.count == 1) {
                                        queueCardFlip(pile.top());
                                        startCursorMove(pile.column * columnWidth + 7,
                                                tableauY + cursorCard * (cardHeight + 2 * cardMargin) + cardMargin + 10);
                                    }
                                    heldCard = null;
                                    heldCardRow = -1;
                                    return;
                                }
                                // A mismatch only unselects the held card, found through its
                                // column and heldCardRow, and forgets it.
                                tableauPiles[heldCard.column][heldCardRow].top().selected = false;
                                heldCard = null;
                                heldCardRow = -1;
                                return;
                            }
                            // With nothing held, the top of a non-empty cell is selected and
                            // becomes heldCard, and its row is kept in heldCardRow.
                            if (pile.count > 0) {
                                pile.top().selected = true;
                                heldCard = pile.top();
                                heldCardRow = cursorCard;
                            }
                            return;
                        }
                        default:
                            break;
                    }
                }
                return;
            case 13:
                handleResultKey(keyCode);
                break;
            case 14:
                handleResultKey(keyCode);
                return;
            case 15:
                handleResetScoresKey(keyCode);
                return;
            case 16:
                // The controls screen scrolls within the same bounds as screens 8 and 9:
                // scrollFirstLine stays at least 1 and scrollLastLine at most scrollLineCount.
                if (keyCode != KEY_NUM2 && gameAction != UP) {
                    if ((keyCode == KEY_NUM8 || gameAction == DOWN) && scrollLastLine + 1 <= scrollLineCount) {
                        scrollFirstLine++;
                        scrollLastLine++;
                    }
                } else if (scrollFirstLine - 1 > 0) {
                    scrollFirstLine--;
                    scrollLastLine--;
                }
                return;
            case 17:
                handleGameIntroKey(keyCode);
                return;
            case 18:
                handlePauseKey(keyCode);
                return;
            case 19:
                handleSavedGameKey(keyCode);
                return;
            case 20:
                handleRestartKey(keyCode);
                return;
            case 21:
                handleSaveAndQuitKey(keyCode);
                return;
            default:
                break;
        }
    }

    /**
     * The title panel uses text 17. The body is a scrolling panel for text 52, drawn through the
     * shared scroll window fields, below the banner and one text row.
     */
    private void drawAboutScreen(Graphics graphics) {
        drawTableBackground(graphics);
        drawTextPanel(graphics, 0, 2 * marginY + bannerHeight, 17, true);
        graphics.setClip(0, 0, areaWidth, areaHeight);
        for (int i = 0; bannerWidth + i * 2 * bannerTileWidth < areaWidth; i++) {
            graphics.drawImage(images[12], i * bannerTileWidth, marginY, 0);
            graphics.drawImage(images[12], areaWidth - (i + 1) * bannerTileWidth, marginY, 0);
        }
        graphics.drawImage(images[3], areaWidth / 2, marginY, 17);
        drawTextPanel(graphics, 0, 2 * marginY + bannerHeight + menuRects[2][3] + menuRects[3][3] + menuRects[14][3], 52, false);
    }

    /**
     * Up and down cycle the three rows (game, timer, start); adding 2 modulo 3 steps back one. On
     * row 0, left adds 1, bringing in the game drawn at the left edge, and right adds 7, bringing
     * in the one at the right edge. On row 1 both keys toggle timerChoice. Fire copies timerChoice
     * into timedGame and either starts from row 2 or moves the highlight to row 2.
     */
    private void handleGameSetupKey(int keyCode) {
        if (keyCode != KEY_NUM5 && gameAction != FIRE) {
            if (keyCode != KEY_NUM6 && gameAction != RIGHT) {
                if (keyCode != KEY_NUM4 && gameAction != LEFT) {
                    if (keyCode == KEY_NUM2 || gameAction == UP) {
                        menuIndex = (menuIndex + 2) % 3;
                        return;
                    }
                    if (keyCode == KEY_NUM8 || gameAction == DOWN) {
                        menuIndex = (menuIndex + 1) % 3;
                    }
                } else {
                    if (menuIndex == 0) {
                        gameChoice = (gameChoice + 1) % gameNameTextIds.length;
                        return;
                    }
                    if (menuIndex == 1) {
                        timerChoice = (timerChoice + 1) % 2;
                        return;
                    }
                }
            } else {
                if (menuIndex == 0) {
                    gameChoice = (gameChoice + 7) % gameNameTextIds.length;
                    return;
                }
                if (menuIndex == 1) {
                    timerChoice = (timerChoice + 1) % 2;
                    return;
                }
            }
            return;
        }
        timedGame = timerChoice;
        if (menuIndex == 2) {
            currentGame = gameChoice;
            menuIndex = 0;
            // Starting goes through screen 19 when hasSavedGame reports a save for the chosen
            // game, so the player can resume it. Otherwise it goes straight to the intro screen
            // 17.
            if (hasSavedGame()) {
                setState(19);
                return;
            }
            setState(17);
            return;
        }
        menuIndex = 2;
    }

    /**
     * This is a two-row prompt, and any vertical key flips menuIndex between 0 and 1. Row 1 resets
     * the game, loads images with -1 and returns to the board with timeFrozen cleared. Row 0
     * returns to the pause overlay. menuIndex is reset in both cases.
     */
    private void handleRestartKey(int keyCode) {
        if (keyCode != KEY_NUM5 && gameAction != FIRE) {
            if (keyCode == KEY_NUM2 || gameAction == UP || keyCode == KEY_NUM8 || gameAction == DOWN) {
                menuIndex = (menuIndex + 1) % 2;
            }
            return;
        }
        if (menuIndex == 1) {
            resetGame();
            loadImages(-1);
            timeFrozen = false;
            setState(12);
        } else {
            setState(18);
        }
        menuIndex = 0;
    }

    /**
     * Row 1 writes the shared header, the held card and then the per-game block into one byte
     * array, and stores it as record currentGame + 2. It then leaves for the main menu with no
     * game chosen. Row 0 returns to the pause overlay.
     */
    private void handleSaveAndQuitKey(int keyCode) {
        if (keyCode != KEY_NUM5 && gameAction != FIRE) {
            if (keyCode == KEY_NUM2 || gameAction == UP || keyCode == KEY_NUM8 || gameAction == DOWN) {
                menuIndex = (menuIndex + 1) % 2;
            }
            return;
        }
        if (menuIndex == 1) {
            // byteOut and dataOut are fields so the per-game save methods can append to the same
            // stream after this header.
            byteOut = new ByteArrayOutputStream();
            dataOut = new DataOutputStream(byteOut);
            try {
                // The leading true is read back into gameRestored by loadGame. That makes
                // drawGameBoard keep the loaded layout instead of dealing a new board.
                dataOut.writeBoolean(true);
                // The order of these header fields must match loadGame exactly, since the record
                // holds no field names; any change here needs the same change there.
                dataOut.writeInt(currentGame);
                dataOut.writeInt(pileCount);
                dataOut.writeInt(columnWidth);
                dataOut.writeBoolean(dealPending);
                dataOut.writeInt(stockY);
                dataOut.writeInt(tableauY);
                dataOut.writeInt(firstFoundation);
                dataOut.writeInt(cursorPile);
                dataOut.writeInt(cursorCard);
                dataOut.writeInt(cursorDrawX);
                dataOut.writeInt(cursorDrawY);
                dataOut.writeInt(cursorX);
                dataOut.writeInt(cursorY);
                dataOut.writeInt(timedGame);
                dataOut.writeInt(cardMargin);
                dataOut.writeLong(startTime);
                dataOut.writeLong(lastTick);
                dataOut.writeLong(elapsedTime);
                dataOut.writeLong(currentTick);
                dataOut.writeLong(minutesTens);
                dataOut.writeLong(minutesOnes);
                dataOut.writeLong(secondsTens);
                dataOut.writeLong(secondsOnes);
                dataOut.writeInt(movingCount);
                dataOut.writeInt(queuedCount);
                dataOut.writeInt(movesMade);
                dataOut.writeBoolean(dealInProgress);
                dataOut.writeInt(maxDistance);
                // A boolean flag comes before the optional held card. loadGame reads the card back
                // as a fixed 29 bytes.
                if (heldCard == null) {
                    dataOut.writeBoolean(false);
                } else {
                    dataOut.writeBoolean(true);
                    dataOut.write(heldCard.toBytes());
                    heldCard = null;
                }
                // loadGame allocates movingCards and queuedCards afresh (52 slots, or 104 queued
                // for Spider), so their contents are not written.
                movingCards = null;
                queuedCards = null;
            } catch (Exception exception) {
                System.out.println("ERREUR LORS DE LA SAUVEGARDE 1");
                exception.printStackTrace();
            }
            // The per-game block follows the header in the same stream. Each save method sets
            // foundations to null after writing it, so the game cannot go on after a save without
            // a reload or a reset.
            switch (currentGame) {
                case 0:
                    saveKlondike();
                    break;
                case 1:
                    saveSpider();
                    break;
                case 2:
                    saveTriPeaks();
                    break;
                case 3:
                    saveFreeCell();
                    break;
                case 4:
                    saveGolf();
                    break;
                case 5:
                    saveCanfield();
                    break;
                case 6:
                    saveScorpion();
                    break;
                case 7:
                    savePairs();
                    break;
                default:
                    break;
            }
            try {
                dataOut.close();
                // Each game keeps its own record, id currentGame + 2, so ids 2 to 9 are the saves
                // of games 0 to 7. setRecord expects the record to exist already.
                recordStore = RecordStore.openRecordStore(recordStoreName, true);
                byte[] data = byteOut.toByteArray();
                // The full save is written only if it is smaller than the space getSizeAvailable
                // reports. Otherwise the record gets a single false byte, which loadGame treats as
                // no save because it needs more than one byte.
                if (data.length < recordStore.getSizeAvailable()) {
                    recordStore.setRecord(currentGame + 2, data, 0, data.length);
                } else {
                    byteOut = new ByteArrayOutputStream();
                    dataOut = new DataOutputStream(byteOut);
                    dataOut.writeBoolean(false);
                    recordStore.setRecord(currentGame + 2, byteOut.toByteArray(), 0, 1);
                    byteOut.close();
                    dataOut.close();
                }
                byteOut.close();
                recordStore.closeRecordStore();
            } catch (Exception exception) {
                System.out.println("ERREUR LORS DE LA SAUVEGARDE 2");
                exception.printStackTrace();
            }
            // Whether or not the write worked, the game is left: currentGame becomes 8, the board
            // is reset, images are loaded with 1 and the main menu opens.
            currentGame = 8;
            resetGame();
            timeFrozen = false;
            menuIndex = 0;
            loadImages(1);
            setState(5);
        } else {
            setState(18);
        }
        menuIndex = 0;
    }

    private void drawGameBoard(Graphics graphics) {
        // timedGame 0 keeps the clock stopped. Otherwise it restarts only when the time is not
        // frozen (timeFrozen) and no deal is in progress.
        if (timedGame == 0) {
            clockStopped = true;
        } else if (!timeFrozen && !dealInProgress) {
            clockStopped = false;
        }
        // boardHeight is the height left after the status tile, a menuRects[10] width, one card
        // height and the height of images[13].
        initCardSprites();
        boardHeight = areaHeight - statusTileHeight - menuRects[10][2] - cardHeight;
        boardHeight -= images[13].getHeight();
        // A restored game keeps its loaded layout. dealNewGame runs only for a fresh board, and only
        // once.
        if (gameRestored) {
            gameRestored = false;
            boardReady = true;
        } else if (!boardReady) {
            dealNewGame();
            boardReady = true;
        }
        drawTableBackground(graphics);
        // Tri Peaks, FreeCell and Pairs have no stock pile drawn here. Klondike and Canfield show
        // stockLeft; the others show dealCount.
        if (currentGame != 3 && currentGame != 7 && currentGame != 2) {
            int stockSize;
            if (currentGame != 5 && currentGame != 0) {
                stockSize = dealCount;
            } else {
                stockSize = stockLeft;
            }
            // drawCardStack draws the count chosen above at the stock's column and at stockY.
            drawCardStack(graphics, stockSize, foundations[0].column * columnWidth, stockY, true);
        }
        // Each game draws its waste and foundations, then runs its deal animation while
        // dealPending is set, then draws its tableau last, so tableau cards lie on top of the
        // rest.
        switch (currentGame) {
            case 0:
                drawKlondikeWaste(graphics);
                paintFoundations(graphics, 1);
                if (dealPending) {
                    animateKlondikeDeal();
                }
                drawKlondikeTableau(graphics);
                break;
            case 1:
                paintFoundationTops(graphics);
                if (dealPending) {
                    animateSpiderDeal();
                }
                drawSpiderTableau(graphics);
                break;
            case 2:
                drawTriPeaksStock(graphics);
                paintFoundations(graphics, 0);
                if (dealPending) {
                    animateTriPeaksDeal();
                }
                drawTriPeaksTableau(graphics);
                break;
            case 3:
                drawFreeCellCells(graphics);
                paintFoundations(graphics, 1);
                if (dealPending) {
                    animateFreeCellDeal();
                }
                drawFreeCellTableau(graphics);
                break;
            case 4:
                paintFoundations(graphics, 0);
                if (dealPending) {
                    animateGolfDeal();
                }
                drawGolfTableau(graphics);
                break;
            case 5:
                drawCanfieldWaste(graphics);
                drawCanfieldFoundations(graphics);
                if (dealPending) {
                    animateCanfieldDeal();
                }
                drawCanfieldTableau(graphics);
                break;
            case 6:
                paintFoundationTops(graphics);
                if (dealPending) {
                    animateScorpionDeal();
                }
                drawScorpionTableau(graphics);
                break;
            case 7:
                drawPairsDiscards(graphics);
                if (dealPending) {
                    animatePairsDeal();
                }
                drawPairsGrid(graphics);
                break;
            default:
                break;
        }
        // The cursor is drawn before the status line when idle, and again further down while it is
        // sliding (cursorMoving).
        if (!cursorMoving && !dealInProgress) {
            // Tri Peaks draws the cursor sprite from images[8], Pairs uses drawPairsCursor, and
            // the other games share drawCursor. The same choice is made again for the sliding
            // cursor below.
            if (currentGame == 2) {
                drawSprite(graphics, images[8], getCursorBounds(false), cursorDrawX, cursorDrawY);
            } else if (currentGame != 7) {
                drawCursor(graphics);
            } else {
                drawPairsCursor(graphics);
            }
        }
        drawStatusBar(graphics);
        // The win and stuck checks run only when no card is moving or queued, so a game ends only
        // after its last animation has landed.
        if (movingCount == 0 && queuedCount == 0) {
            boolean won;
            // Klondike, FreeCell and Canfield need all 52 cards on the foundations from
            // firstFoundation. Spider needs 8 completed runs and Scorpion 4. Tri Peaks wins with
            // 51 cards on the waste or 3 cleared peaks. Pairs wins once 32 cards are in
            // foundations[0].
            switch (currentGame) {
                case 0:
                    won = isFoundationComplete();
                    break;
                case 1:
                    won = completedRuns == 8;
                    break;
                case 2:
                    won = foundations[1].count == 51 || peaksCleared == 3;
                    break;
                case 3:
                    won = isFoundationComplete();
                    break;
                // Golf wins with 52 cards on the waste, or else when no column holds a card.
                // Unused columns have count -1, so they never block the win.
                case 4:
                    won = true;
                    if (foundations[1].count != 52) {
                        for (int j = 0; j < columns.length; j++) {
                            if (columns[j].count > 0) {
                                won = false;
                                break;
                            }
                        }
                    }
                    break;
                case 5:
                    won = isFoundationComplete();
                    break;
                case 6:
                    won = completedRuns == 4;
                    break;
                case 7:
                    won = foundations[0].count == 32;
                    break;
                default:
                    won = false;
                    break;
            }
            // The screen != 13 test stops the win from firing again while the result screen
            // repaints the board under it. A win clears the save record and records the score
            // before the result opens.
            if (won && screen != 13) {
                resultTitleTextId = winTextId;
                clearSavedGame(currentGame + 2);
                finalTimeText = timeText;
                recordScore();
                clockStopped = true;
                timeFrozen = true;
                setState(13);
            } else {
                // only the game with a single waste pile can run out of moves
                boolean stuck = false;
                // Golf is stuck once the stock is empty and no column top is adjacent in rank to
                // the waste top.
                if (currentGame == 4 && dealCount == 0) {
                    stuck = true;
                    for (int j = 0; j < columns.length; j++) {
                        if (columns[j].count > 0 && isAdjacentRank(columns[j].top(), foundations[1].top())) {
                            stuck = false;
                            break;
                        }
                    }
                }
                // screen != 14 stops this from repeating under the result overlay. Being stuck
                // clears the save but records no score.
                if (stuck && screen != 14) {
                    resultTitleTextId = noMoreMovesTextId;
                    clearSavedGame(currentGame + 2);
                    finalTimeText = timeText;
                    clockStopped = true;
                    timeFrozen = true;
                    setState(14);
                }
            }
        }
        // cursorMoving is cleared when stepCursorMove returns true. The cursor is still drawn on
        // that frame at its final place.
        if (cursorMoving) {
            if (stepCursorMove()) {
                cursorMoving = false;
            }
            if (currentGame == 2) {
                drawSprite(graphics, images[8], getCursorBounds(false), cursorDrawX, cursorDrawY);
            } else if (currentGame != 7) {
                drawCursor(graphics);
            } else {
                drawPairsCursor(graphics);
            }
        }
        // Cards are released from queuedCards into movingCards one at a time, and only when
        // movingCards is empty, so deals play in sequence.
        if (queuedCount != 0 && movingCount == 0) {
            // After the front card is taken, System.arraycopy shifts the rest of queuedCards down
            // one slot.
            movingCards[movingCount++] = queuedCards[0];
            System.arraycopy(queuedCards, 1, queuedCards, 0, --queuedCount);
        }
        if (movingCount != 0) {
            for (int j = 0; j < movingCount; j++) {
                // A null is acted on only at index 0, where it sets dealtOut and is removed. A
                // null further back waits until the cards ahead of it have landed.
                if (movingCards[j] == null) {
                    if (j == 0) {
                        dealtOut = true;
                        System.arraycopy(movingCards, 1, movingCards, 0, --movingCount);
                    }
                } else {
                    Card card = movingCards[j];
                    // The frame drawn depends on progress, in quarters of frameCount: the back,
                    // two turning steps, then the face. Example: frameCount 8 draws step 0 at
                    // frames 0 and 1, step 1 at 2 and 3, step 2 at 4 and 5, and the face from
                    // frame 6.
                    if (card.flipping) {
                        if (card.frame >= 3 * card.frameCount / 4) {
                            drawCard(graphics, card, true, false);
                        } else if (card.frame >= card.frameCount / 2) {
                            drawFlipFrame(graphics, card, 2);
                        } else if (card.frame >= card.frameCount / 4) {
                            drawFlipFrame(graphics, card, 1);
                        } else {
                            drawFlipFrame(graphics, card, 0);
                        }
                    } else if (card.isFaceUp()) {
                        drawCard(graphics, card, true, false);
                    } else if (card.face == 0 && !card.placed) {
                        if (card.frame >= 3 * card.frameCount / 4) {
                            drawCard(graphics, card, true, false);
                        } else if (card.frame >= card.frameCount / 2) {
                            drawFlipFrame(graphics, card, 2);
                        } else {
                            drawFlipFrame(graphics, card, 1);
                        }
                    } else if (card.face == -1) {
                        if (card.frame >= 3 * card.frameCount / 4) {
                            drawFlipFrame(graphics, card, 1);
                        } else if (card.frame >= card.frameCount / 2) {
                            drawFlipFrame(graphics, card, 2);
                        } else {
                            drawCard(graphics, card, true, false);
                        }
                    } else {
                        // Any other card is drawn as a plain card back at its current position.
                        drawCardBack(graphics, card.x, card.y);
                    }
                    if (!card.flipping) {
                        // positions are kept in 24.8 fixed point
                        card.fixedX += card.stepX;
                        card.fixedY += card.stepY;
                        card.x = card.fixedX >> 8;
                        card.y = card.fixedY >> 8;
                        boolean arrived;
                        // frame is compared before it is incremented, so a card takes frameCount +
                        // 1 steps and is snapped to its target on the last one, which undoes the
                        // extra step and any rounding. Example: frameCount 4 arrives on the fifth
                        // repaint.
                        if (card.frame++ == card.frameCount) {
                            card.x = card.targetX;
                            card.y = card.targetY;
                            arrived = true;
                        } else {
                            arrived = false;
                        }
                        if (arrived) {
                            // Removing the card shifts the later entries down while the loop index
                            // still moves on, so the card that slides into slot j is stepped on
                            // the next repaint.
                            System.arraycopy(movingCards, j + 1, movingCards, j, --movingCount - j);
                            // On arrival hidden is cleared and placed is set, so a later flip of
                            // this card runs in place.
                            card.hidden = false;
                            card.placed = true;
                            if (queuedCount == 0) {
                                // dealInProgress is cleared only once the last queued card has landed.
                                dealInProgress = false;
                            }
                            card.frame = 0;
                            // On arrival face -1 becomes 0 and face 0 becomes 1. Other values are
                            // kept.
                            if (card.face == -1) {
                                card.face = 0;
                                continue;
                            }
                            if (card.face == 0) {
                                card.face = 1;
                            }
                            continue;
                        }
                    }
                    // A flip in place finishes after frameCount frames, and the card is shifted out
                    // of the queue like an arrived one.
                    if (card.flipping && card.placed && ++card.frame == card.frameCount) {
                        card.face = 1;
                        card.flipping = false;
                        card.hidden = false;
                        card.frame = 0;
                        System.arraycopy(movingCards, j + 1, movingCards, j, --movingCount - j);
                    }
                }
            }
        }
    }

    /**
     * The layout is Canfield's scalars, the live columns, the waste fan, pileOrder, the stock and
     * the foundations from firstFoundation, and loadCanfield reads them in that order. The columns
     * kept are firstColumn and firstColumn + 3 to firstColumn + 6.
     */
    private void saveCanfield() {
        try {
            dataOut.writeInt(firstColumn);
            dataOut.writeLong(lastClickTime);
            dataOut.writeBoolean(cursorOnTableau);
            dataOut.writeInt(lastVisibleRow);
            dataOut.writeInt(dealCount);
            dataOut.writeInt(stockLeft);
            dataOut.writeInt(drawCount);
            dataOut.writeInt(firstFoundation);
            dataOut.writeInt(baseRank);
            dataOut.writeBoolean(dealtOut);
            for (int j = 0; j < columns.length; j++) {
                if (j == firstColumn || j > firstColumn + 2 && j < firstColumn + 7) {
                    // Each pile is preceded by its byte length, 16 plus 29 per card, so the loader
                    // can size its buffer before readFully. Example: a 5-card pile writes 161.
                    dataOut.writeInt(16 + columns[j].count * 29);
                    dataOut.write(columns[j].toBytes());
                }
            }
            columns = null;
            // The fan is written only when its first slot is filled, and then every slot is
            // written. loadCanfield reads back 3 cards of 29 bytes.
            if (wasteFan[0] == null) {
                dataOut.writeBoolean(false);
            } else {
                dataOut.writeBoolean(true);
                for (int j = 0; j < wasteFan.length; j++) {
                    dataOut.write(wasteFan[j].toBytes());
                }
            }
            wasteFan = null;
            for (int j = 0; j < pileOrder.length; j++) {
                dataOut.writeInt(pileOrder[j]);
            }
            // Of the first two piles only foundations[0] is saved. loadCanfield rebuilds
            // foundations[1] from it using dealCount and stockLeft.
            dataOut.writeInt(16 + foundations[0].count * 29);
            dataOut.write(foundations[0].toBytes());
            for (int index = firstFoundation; index < foundations.length; index++) {
                dataOut.writeInt(16 + foundations[index].count * 29);
                dataOut.write(foundations[index].toBytes());
                foundations[index] = null;
            }
            foundations = null;
        } catch (Exception exception) {
            System.out.println("ERREUR PENDANT LA SAUVEGARDE DU JEU");
            exception.printStackTrace();
        }
    }

    /**
     * The arrays are allocated first, then every value is read in the saved order; columns itself
     * was sized by loadGame from the saved pileCount. Columns get room for 13 cards, and those
     * that were not saved get count -1 to mark them unused.
     */
    private void loadCanfield() {
        wasteFan = new Card[3];
        pileOrder = new int[6];
        foundations = new Pile[6];
        try {
            firstColumn = dataIn.readInt();
            lastClickTime = dataIn.readLong();
            cursorOnTableau = dataIn.readBoolean();
            lastVisibleRow = dataIn.readInt();
            dealCount = dataIn.readInt();
            stockLeft = dataIn.readInt();
            drawCount = dataIn.readInt();
            firstFoundation = dataIn.readInt();
            baseRank = dataIn.readInt();
            dealtOut = dataIn.readBoolean();
            for (int j = 0; j < columns.length; j++) {
                columns[j] = new Pile(13, j);
                if (j != firstColumn && (j < firstColumn + 3 || j > firstColumn + 6)) {
                    columns[j].count = -1;
                } else {
                    byte[] data = new byte[dataIn.readInt()];
                    dataIn.readFully(data);
                    columns[j].fromBytes(data);
                }
            }
            if (dataIn.readBoolean()) {
                for (int j = 0; j < wasteFan.length; j++) {
                    wasteFan[j] = new Card();
                    byte[] data = new byte[29];
                    dataIn.readFully(data);
                    wasteFan[j].fromBytes(data);
                }
            }
            for (int j = 0; j < pileOrder.length; j++) {
                pileOrder[j] = dataIn.readInt();
            }
            // foundations[0] and foundations[1] sit in columns firstColumn and firstColumn + 1,
            // each with room for 35 cards.
            foundations[0] = new Pile(35, firstColumn);
            foundations[1] = new Pile(35, firstColumn + 1);
            byte[] data = new byte[dataIn.readInt()];
            dataIn.readFully(data);
            foundations[0].fromBytes(data);
            // Rebuilds the waste from the tail of the stock array. Example: dealCount 24 and
            // stockLeft 20 push cards 23, 22, 21, 20.
            for (int j = 1; j <= dealCount - stockLeft; j++) {
                foundations[1].push(foundations[0].cards[dealCount - j]);
            }
            // Foundation index is placed in column index + firstColumn + 1. Example: firstColumn 0
            // puts foundations[2] in column 3.
            for (int index = firstFoundation; index < foundations.length; index++) {
                foundations[index] = new Pile(13, index + firstColumn + 1);
                byte[] pileData = new byte[dataIn.readInt()];
                dataIn.readFully(pileData);
                foundations[index].fromBytes(pileData);
            }
        } catch (Exception exception) {
            System.out.println("ERREUR PENDANT LE CHARGEMENT DU JEU");
            exception.printStackTrace();
        }
    }

    /**
     * Golf saves columns 1 to 7 only, then pileOrder and both piles of foundations, in the order
     * loadGolf reads them.
     */
    private void saveGolf() {
        try {
            dataOut.writeBoolean(cursorOnTableau);
            dataOut.writeInt(dealCount);
            dataOut.writeInt(drawCount);
            dataOut.writeInt(firstFoundation);
            for (int j = 0; j < columns.length; j++) {
                if (j > 0 && j < 8) {
                    dataOut.writeInt(16 + columns[j].count * 29);
                    dataOut.write(columns[j].toBytes());
                }
            }
            columns = null;
            for (int j = 0; j < pileOrder.length; j++) {
                dataOut.writeInt(pileOrder[j]);
            }
            for (int j = 0; j < foundations.length; j++) {
                dataOut.writeInt(16 + foundations[j].count * 29);
                dataOut.write(foundations[j].toBytes());
            }
            foundations = null;
        } catch (Exception exception) {
            System.out.println("ERREUR PENDANT LA SAUVEGARDE DU JEU");
            exception.printStackTrace();
        }
    }

    /**
     * Columns 1 to 7 are read back and their run start is recomputed with updateRunStart. Every
     * other column is marked unused with count -1. firstFoundation is set to 1 after it has been
     * read.
     */
    private void loadGolf() {
        pileOrder = new int[2];
        foundations = new Pile[2];
        try {
            cursorOnTableau = dataIn.readBoolean();
            dealCount = dataIn.readInt();
            drawCount = dataIn.readInt();
            firstFoundation = dataIn.readInt();
            for (int j = 0; j < columns.length; j++) {
                columns[j] = new Pile(20, j);
                if (j > 0 && j <= 7) {
                    byte[] data = new byte[dataIn.readInt()];
                    dataIn.readFully(data);
                    columns[j].fromBytes(data);
                    updateRunStart(j);
                } else {
                    columns[j].count = -1;
                }
            }
            for (int j = 0; j < pileOrder.length; j++) {
                pileOrder[j] = dataIn.readInt();
            }
            // The stock is sized to dealCount as just read and placed in column 3. The waste has
            // room for 52 cards in column 5.
            foundations[0] = new Pile(dealCount, 3);
            firstFoundation = 1;
            foundations[1] = new Pile(52, 5);
            for (int j = 0; j < foundations.length; j++) {
                byte[] data = new byte[dataIn.readInt()];
                dataIn.readFully(data);
                foundations[j].fromBytes(data);
            }
        } catch (Exception exception) {
            System.out.println("ERREUR PENDANT LE CHARGEMENT DU JEU");
            exception.printStackTrace();
        }
    }

    /**
     * The layout is the same as saveCanfield without baseRank, and all seven columns from
     * firstColumn to firstColumn + 6 are saved.
     */
    private void saveKlondike() {
        try {
            dataOut.writeInt(firstColumn);
            dataOut.writeLong(lastClickTime);
            dataOut.writeBoolean(cursorOnTableau);
            dataOut.writeInt(lastVisibleRow);
            dataOut.writeInt(dealCount);
            dataOut.writeInt(stockLeft);
            dataOut.writeInt(drawCount);
            dataOut.writeInt(firstFoundation);
            dataOut.writeBoolean(dealtOut);
            for (int j = 0; j < columns.length; j++) {
                if (j >= firstColumn && j <= firstColumn + 6) {
                    // length prefix: pile header plus 29 bytes per card
                    dataOut.writeInt(16 + columns[j].count * 29);
                    dataOut.write(columns[j].toBytes());
                }
            }
            columns = null;
            if (wasteFan[0] == null) {
                dataOut.writeBoolean(false);
            } else {
                dataOut.writeBoolean(true);
                for (int j = 0; j < wasteFan.length; j++) {
                    dataOut.write(wasteFan[j].toBytes());
                }
            }
            wasteFan = null;
            for (int j = 0; j < pileOrder.length; j++) {
                dataOut.writeInt(pileOrder[j]);
            }
            dataOut.writeInt(16 + foundations[0].count * 29);
            dataOut.write(foundations[0].toBytes());
            for (int index = firstFoundation; index < foundations.length; index++) {
                dataOut.writeInt(16 + foundations[index].count * 29);
                dataOut.write(foundations[index].toBytes());
            }
            foundations = null;
        } catch (Exception exception) {
            System.out.println("ERREUR PENDANT LA SAUVEGARDE DU JEU");
            exception.printStackTrace();
        }
    }

    /**
     * This mirrors saveKlondike, with room for 20 cards per column. foundations[1] is not stored;
     * it is rebuilt by pushing the last dealCount - stockLeft cards of the stock array, from the
     * end backward.
     */
    private void loadKlondike() {
        wasteFan = new Card[3];
        pileOrder = new int[6];
        foundations = new Pile[6];
        try {
            firstColumn = dataIn.readInt();
            lastClickTime = dataIn.readLong();
            cursorOnTableau = dataIn.readBoolean();
            lastVisibleRow = dataIn.readInt();
            dealCount = dataIn.readInt();
            stockLeft = dataIn.readInt();
            drawCount = dataIn.readInt();
            firstFoundation = dataIn.readInt();
            dealtOut = dataIn.readBoolean();
            for (int j = 0; j < columns.length; j++) {
                columns[j] = new Pile(20, j);
                if (j >= firstColumn && j <= firstColumn + 6) {
                    byte[] data = new byte[dataIn.readInt()];
                    dataIn.readFully(data);
                    columns[j].fromBytes(data);
                } else {
                    columns[j].count = -1;
                }
            }
            if (dataIn.readBoolean()) {
                for (int j = 0; j < wasteFan.length; j++) {
                    wasteFan[j] = new Card();
                    byte[] data = new byte[29];
                    dataIn.readFully(data);
                    wasteFan[j].fromBytes(data);
                }
            }
            for (int j = 0; j < pileOrder.length; j++) {
                pileOrder[j] = dataIn.readInt();
            }
            foundations[0] = new Pile(35, firstColumn);
            foundations[1] = new Pile(35, firstColumn + 1);
            byte[] data = new byte[dataIn.readInt()];
            dataIn.readFully(data);
            foundations[0].fromBytes(data);
            for (int j = 1; j <= dealCount - stockLeft; j++) {
                foundations[1].push(foundations[0].cards[dealCount - j]);
            }
            for (int index = firstFoundation; index < foundations.length; index++) {
                foundations[index] = new Pile(13, index + firstColumn + 1);
                byte[] pileData = new byte[dataIn.readInt()];
                dataIn.readFully(pileData);
                foundations[index].fromBytes(pileData);
            }
        } catch (Exception exception) {
            System.out.println("ERREUR PENDANT LE CHARGEMENT DU JEU");
            exception.printStackTrace();
        }
    }

    /**
     * Writes the scalars, pileOrder, the two piles, then the 4 by 10 tableau row by row. Each slot
     * has a presence flag first, and each slot is set to null once written.
     */
    private void saveTriPeaks() {
        try {
            dataOut.writeBoolean(cursorOnTableau);
            dataOut.writeInt(lastVisibleRow);
            dataOut.writeInt(dealCount);
            dataOut.writeInt(drawCount);
            dataOut.writeInt(firstFoundation);
            dataOut.writeInt(peaksCleared);
            for (int j = 0; j < pileOrder.length; j++) {
                dataOut.writeInt(pileOrder[j]);
            }
            for (int j = 0; j < foundations.length; j++) {
                dataOut.writeInt(16 + foundations[j].count * 29);
                dataOut.write(foundations[j].toBytes());
            }
            foundations = null;
            for (int row = 0; row < tableau.length; row++) {
                for (int column = 0; column < tableau[row].length; column++) {
                    if (tableau[row][column] != null) {
                        dataOut.writeBoolean(true);
                        dataOut.write(tableau[row][column].toBytes());
                        tableau[row][column] = null;
                    } else {
                        dataOut.writeBoolean(false);
                    }
                }
            }
            tableau = null;
        } catch (Exception exception) {
            System.out.println("ERREUR PENDANT LA SAUVEGARDE DU JEU");
            exception.printStackTrace();
        }
    }

    /**
     * foundations ends up as a 2-slot array once pileOrder is read. The stock is sized to
     * dealCount at pileOrder[0], and the waste holds up to 52 cards at pileOrder[1].
     */
    private void loadTriPeaks() {
        foundations = new Pile[9];
        tableau = new Card[4][10];
        pileOrder = new int[2];
        try {
            cursorOnTableau = dataIn.readBoolean();
            lastVisibleRow = dataIn.readInt();
            dealCount = dataIn.readInt();
            drawCount = dataIn.readInt();
            firstFoundation = dataIn.readInt();
            peaksCleared = dataIn.readInt();
            for (int j = 0; j < pileOrder.length; j++) {
                pileOrder[j] = dataIn.readInt();
            }
            foundations = new Pile[2];
            foundations[0] = new Pile(dealCount, pileOrder[0]);
            firstFoundation = 1;
            foundations[1] = new Pile(52, pileOrder[1]);
            for (int j = 0; j < foundations.length; j++) {
                byte[] data = new byte[dataIn.readInt()];
                dataIn.readFully(data);
                foundations[j].fromBytes(data);
            }
            // Each slot reads its flag. A true flag is followed by 29 card bytes, and a false one
            // leaves the slot null, which the play code treats as a removed card.
            for (int row = 0; row < tableau.length; row++) {
                for (int column = 0; column < tableau[row].length; column++) {
                    if (dataIn.readBoolean()) {
                        tableau[row][column] = new Card();
                        byte[] data = new byte[29];
                        dataIn.readFully(data);
                        tableau[row][column].fromBytes(data);
                    } else {
                        tableau[row][column] = null;
                    }
                }
            }
        } catch (Exception exception) {
            System.out.println("ERREUR PENDANT LE CHARGEMENT DU JEU");
            exception.printStackTrace();
        }
    }

    /**
     * Saves columns firstColumn to firstColumn + 6 (j > firstColumn - 1 is the same as j >=
     * firstColumn), then every foundation. completedRuns and completedRunPile are kept so the win
     * count goes on after a reload.
     */
    private void saveScorpion() {
        try {
            dataOut.writeInt(firstColumn);
            dataOut.writeLong(lastClickTime);
            dataOut.writeBoolean(cursorOnTableau);
            dataOut.writeInt(lastVisibleRow);
            dataOut.writeInt(dealCount);
            dataOut.writeInt(firstFoundation);
            dataOut.writeInt(completedRuns);
            dataOut.writeInt(completedRunPile);
            dataOut.writeBoolean(dealtOut);
            for (int j = 0; j < columns.length; j++) {
                if (j > firstColumn - 1 && j < firstColumn + 7) {
                    dataOut.writeInt(16 + columns[j].count * 29);
                    dataOut.write(columns[j].toBytes());
                }
            }
            columns = null;
            for (int j = 0; j < foundations.length; j++) {
                dataOut.writeInt(16 + foundations[j].count * 29);
                dataOut.write(foundations[j].toBytes());
            }
            foundations = null;
        } catch (Exception exception) {
            System.out.println("ERREUR PENDANT LA SAUVEGARDE DU JEU");
            exception.printStackTrace();
        }
    }

    /**
     * Saved columns get room for 104 cards, and the rest are empty Piles with count -1. The stock
     * goes in column firstColumn, and foundation index goes in column index + firstColumn + 2.
     */
    private void loadScorpion() {
        foundations = new Pile[5];
        try {
            firstColumn = dataIn.readInt();
            lastClickTime = dataIn.readLong();
            cursorOnTableau = dataIn.readBoolean();
            lastVisibleRow = dataIn.readInt();
            dealCount = dataIn.readInt();
            firstFoundation = dataIn.readInt();
            completedRuns = dataIn.readInt();
            completedRunPile = dataIn.readInt();
            dealtOut = dataIn.readBoolean();
            for (int j = 0; j < columns.length; j++) {
                if (j >= firstColumn && j <= firstColumn + 6) {
                    columns[j] = new Pile(104, j);
                    byte[] data = new byte[dataIn.readInt()];
                    dataIn.readFully(data);
                    columns[j].fromBytes(data);
                } else {
                    columns[j] = new Pile();
                    columns[j].count = -1;
                }
            }
            foundations[0] = new Pile(dealCount, firstColumn);
            for (int index = firstFoundation; index < foundations.length; index++) {
                foundations[index] = new Pile(13, index + firstColumn + 2);
            }
            for (int j = 0; j < foundations.length; j++) {
                byte[] data = new byte[dataIn.readInt()];
                dataIn.readFully(data);
                foundations[j].fromBytes(data);
            }
        } catch (Exception exception) {
            System.out.println("ERREUR PENDANT LE CHARGEMENT DU JEU");
            exception.printStackTrace();
        }
    }

    /**
     * Spider saves every column, with no firstColumn and no pileOrder, and its completed-run
     * counters.
     */
    private void saveSpider() {
        try {
            dataOut.writeLong(lastClickTime);
            dataOut.writeBoolean(cursorOnTableau);
            dataOut.writeInt(lastVisibleRow);
            dataOut.writeInt(dealCount);
            dataOut.writeInt(firstFoundation);
            dataOut.writeInt(completedRuns);
            dataOut.writeInt(completedRunPile);
            dataOut.writeBoolean(dealtOut);
            for (int j = 0; j < columns.length; j++) {
                dataOut.writeInt(16 + columns[j].count * 29);
                dataOut.write(columns[j].toBytes());
            }
            columns = null;
            for (int j = 0; j < foundations.length; j++) {
                dataOut.writeInt(16 + foundations[j].count * 29);
                dataOut.write(foundations[j].toBytes());
            }
            foundations = null;
        } catch (Exception exception) {
            System.out.println("ERREUR PENDANT LA SAUVEGARDE DU JEU");
            exception.printStackTrace();
        }
    }

    /**
     * Every column is read back with room for 104 cards. The stock sits in column 0 with room for
     * 50 cards, and foundation index sits in column index + 1.
     */
    private void loadSpider() {
        foundations = new Pile[9];
        try {
            lastClickTime = dataIn.readLong();
            cursorOnTableau = dataIn.readBoolean();
            lastVisibleRow = dataIn.readInt();
            dealCount = dataIn.readInt();
            firstFoundation = dataIn.readInt();
            completedRuns = dataIn.readInt();
            completedRunPile = dataIn.readInt();
            dealtOut = dataIn.readBoolean();
            for (int j = 0; j < columns.length; j++) {
                columns[j] = new Pile(104, j);
                byte[] data = new byte[dataIn.readInt()];
                dataIn.readFully(data);
                columns[j].fromBytes(data);
                // Recomputes each column's run start (selectedCard) from the loaded cards instead
                // of saving it.
                updateSpiderRunStart(j);
            }
            foundations[0] = new Pile(50, 0);
            for (int index = firstFoundation; index < foundations.length; index++) {
                foundations[index] = new Pile(13, index + 1);
            }
            for (int j = 0; j < foundations.length; j++) {
                byte[] data = new byte[dataIn.readInt()];
                dataIn.readFully(data);
                foundations[j].fromBytes(data);
            }
        } catch (Exception exception) {
            System.out.println("ERREUR PENDANT LE CHARGEMENT DU JEU");
            exception.printStackTrace();
        }
    }

    /**
     * Skips the columns at firstColumn - 1 and firstColumn + 8, which loadFreeCell marks unused.
     * It also stores emptyCellsPlusOne, emptyColumnCount and maxRank.
     */
    private void saveFreeCell() {
        try {
            dataOut.writeInt(firstColumn);
            dataOut.writeLong(lastClickTime);
            dataOut.writeBoolean(cursorOnTableau);
            dataOut.writeInt(lastVisibleRow);
            dataOut.writeInt(firstFoundation);
            dataOut.writeInt(emptyCellsPlusOne);
            dataOut.writeInt(emptyColumnCount);
            dataOut.writeInt(maxRank);
            for (int j = 0; j < columns.length; j++) {
                if (j != firstColumn - 1 && j != firstColumn + 8) {
                    dataOut.writeInt(16 + columns[j].count * 29);
                    dataOut.write(columns[j].toBytes());
                }
            }
            columns = null;
            for (int j = 0; j < pileOrder.length; j++) {
                dataOut.writeInt(pileOrder[j]);
            }
            for (int j = 0; j < foundations.length; j++) {
                dataOut.writeInt(16 + foundations[j].count * 29);
                dataOut.write(foundations[j].toBytes());
            }
            foundations = null;
        } catch (Exception exception) {
            System.out.println("ERREUR PENDANT LA SAUVEGARDE DU JEU");
            exception.printStackTrace();
        }
    }

    /**
     * Slots below firstFoundation are one-card piles and the rest are 13-card foundations. Each
     * one is placed in the column that pileOrder gives for its index.
     */
    private void loadFreeCell() {
        pileOrder = new int[8];
        foundations = new Pile[8];
        try {
            firstColumn = dataIn.readInt();
            lastClickTime = dataIn.readLong();
            cursorOnTableau = dataIn.readBoolean();
            lastVisibleRow = dataIn.readInt();
            firstFoundation = dataIn.readInt();
            emptyCellsPlusOne = dataIn.readInt();
            emptyColumnCount = dataIn.readInt();
            maxRank = dataIn.readInt();
            for (int j = 0; j < columns.length; j++) {
                columns[j] = new Pile(20, j);
                if (j != firstColumn - 1 && j != firstColumn + 8) {
                    byte[] data = new byte[dataIn.readInt()];
                    dataIn.readFully(data);
                    columns[j].fromBytes(data);
                    updateRunStart(j);
                } else {
                    columns[j].count = -1;
                }
            }
            for (int j = 0; j < pileOrder.length; j++) {
                pileOrder[j] = dataIn.readInt();
            }
            for (int j = 0; j < firstFoundation; j++) {
                foundations[j] = new Pile(1, pileOrder[j]);
            }
            for (int index = firstFoundation; index < foundations.length; index++) {
                foundations[index] = new Pile(13, pileOrder[index]);
            }
            for (int j = 0; j < foundations.length; j++) {
                byte[] data = new byte[dataIn.readInt()];
                dataIn.readFully(data);
                foundations[j].fromBytes(data);
            }
        } catch (Exception exception) {
            System.out.println("ERREUR PENDANT LE CHARGEMENT DU JEU");
            exception.printStackTrace();
        }
    }

    /**
     * Writes the 4 by 4 grid column by column, each cell with its own length prefix, then the
     * discard pile, in the order loadPairs reads them.
     */
    private void savePairs() {
        try {
            dataOut.writeBoolean(cursorOnTableau);
            dataOut.writeInt(firstFoundation);
            dataOut.writeInt(heldCardRow);
            for (int gridColumn = 0; gridColumn < tableauPiles.length; gridColumn++) {
                for (int gridRow = 0; gridRow < tableauPiles[gridColumn].length; gridRow++) {
                    dataOut.writeInt(16 + tableauPiles[gridColumn][gridRow].count * 29);
                    dataOut.write(tableauPiles[gridColumn][gridRow].toBytes());
                }
            }
            tableauPiles = null;
            for (int j = 0; j < foundations.length; j++) {
                dataOut.writeInt(16 + foundations[j].count * 29);
                dataOut.write(foundations[j].toBytes());
            }
            foundations = null;
        } catch (Exception exception) {
            System.out.println("ERREUR PENDANT LA SAUVEGARDE DU JEU");
            exception.printStackTrace();
        }
    }

    /**
     * Each grid cell holds up to 2 cards and takes gridColumn + 2 as its column. The discard pile
     * foundations[0] holds 32 cards in column 8, which matches the 32-card win test.
     */
    private void loadPairs() {
        foundations = new Pile[1];
        tableauPiles = new Pile[4][4];
        try {
            cursorOnTableau = dataIn.readBoolean();
            firstFoundation = dataIn.readInt();
            heldCardRow = dataIn.readInt();
            for (int gridColumn = 0; gridColumn < tableauPiles.length; gridColumn++) {
                for (int gridRow = 0; gridRow < tableauPiles[gridColumn].length; gridRow++) {
                    tableauPiles[gridColumn][gridRow] = new Pile(2, gridColumn + 2);
                    byte[] data = new byte[dataIn.readInt()];
                    dataIn.readFully(data);
                    tableauPiles[gridColumn][gridRow].fromBytes(data);
                }
            }
            foundations[0] = new Pile(32, 8);
            for (int j = 0; j < foundations.length; j++) {
                byte[] data = new byte[dataIn.readInt()];
                dataIn.readFully(data);
                foundations[j].fromBytes(data);
            }
        } catch (Exception exception) {
            System.out.println("ERREUR PENDANT LE CHARGEMENT DU JEU");
            exception.printStackTrace();
        }
    }

    /**
     * The banner sits over the help title, and the rules panel starts one text row below the
     * title.
     */
    private void drawRulesScreen(Graphics graphics) {
        drawTableBackground(graphics);
        drawTextPanel(graphics, 0, 2 * marginY + bannerHeight, helpTitleTextId, true);
        graphics.setClip(0, 0, areaWidth, areaHeight);
        for (int i = 0; bannerWidth + i * 2 * bannerTileWidth < areaWidth; i++) {
            graphics.drawImage(images[12], i * bannerTileWidth, marginY, 0);
            graphics.drawImage(images[12], areaWidth - (i + 1) * bannerTileWidth, marginY, 0);
        }
        graphics.drawImage(images[3], areaWidth / 2, marginY, 17);
        // With no game chosen, the list follows the browse index menuIndex and shows arrows. With a
        // game chosen, it is fixed to that game.
        if (currentGame == 8) {
            drawGameRules(graphics, 0, 2 * marginY + bannerHeight + menuRects[2][3] + menuRects[3][3] + menuRects[14][3],
                    rulesTextIds, menuIndex, false);
            return;
        }
        drawGameRules(graphics, 0, 2 * marginY + bannerHeight + menuRects[2][3] + menuRects[3][3] + menuRects[14][3],
                rulesTextIds, currentGame, true);
    }

    /**
     * The layout matches the rules screen, but the text is always locked to gameChoice, the game
     * about to start.
     */
    private void drawGameIntroScreen(Graphics graphics) {
        drawTableBackground(graphics);
        drawTextPanel(graphics, 0, 2 * marginY + bannerHeight, helpTitleTextId, true);
        graphics.setClip(0, 0, areaWidth, areaHeight);
        for (int i = 0; bannerWidth + i * 2 * bannerTileWidth < areaWidth; i++) {
            graphics.drawImage(images[12], i * bannerTileWidth, marginY, 0);
            graphics.drawImage(images[12], areaWidth - (i + 1) * bannerTileWidth, marginY, 0);
        }
        graphics.drawImage(images[3], areaWidth / 2, marginY, 17);
        drawGameRules(graphics, 0, 2 * marginY + bannerHeight + menuRects[2][3] + menuRects[3][3] + menuRects[14][3],
                rulesTextIds, gameChoice, true);
    }

    /**
     * Fire loads images with 2 and opens the board. Up and down scroll the intro text with the
     * same bounds as the other text screens.
     */
    private void handleGameIntroKey(int keyCode) {
        if (keyCode == KEY_NUM5 || gameAction == FIRE) {
            loadImages(2);
            setState(12);
        }
        if (keyCode != KEY_NUM2 && gameAction != UP) {
            if ((keyCode == KEY_NUM8 || gameAction == DOWN) && scrollLastLine + 1 <= scrollLineCount) {
                scrollFirstLine++;
                scrollLastLine++;
            }
        } else if (scrollFirstLine - 1 > 0) {
            scrollFirstLine--;
            scrollLastLine--;
        }
    }

    /**
     * The controls text follows menuIndex when no game is chosen, and currentGame otherwise.
     */
    private void drawControlsScreen(Graphics graphics) {
        drawTableBackground(graphics);
        drawTextPanel(graphics, 0, 2 * marginY + bannerHeight, controlsTitleTextId, true);
        graphics.setClip(0, 0, areaWidth, areaHeight);
        for (int i = 0; bannerWidth + i * 2 * bannerTileWidth < areaWidth; i++) {
            graphics.drawImage(images[12], i * bannerTileWidth, marginY, 0);
            graphics.drawImage(images[12], areaWidth - (i + 1) * bannerTileWidth, marginY, 0);
        }
        graphics.drawImage(images[3], areaWidth / 2, marginY, 17);
        if (currentGame == 8) {
            drawTextPanel(graphics, 0, 2 * marginY + bannerHeight + menuRects[2][3] + menuRects[3][3] + menuRects[14][3],
                    controlsTextIds[menuIndex], false);
            return;
        }
        drawTextPanel(graphics, 0, 2 * marginY + bannerHeight + menuRects[2][3] + menuRects[3][3] + menuRects[14][3],
                controlsTextIds[currentGame], false);
    }

    /**
     * Row 0 calls loadGame, and both rows then open the intro screen 17 with menuIndex reset.
     */
    private void handleSavedGameKey(int keyCode) {
        if (keyCode != KEY_NUM5 && gameAction != FIRE) {
            if (keyCode == KEY_NUM2 || gameAction == UP || keyCode == KEY_NUM8 || gameAction == DOWN) {
                menuIndex = (menuIndex + 1) % 2;
            }
            return;
        }
        if (menuIndex == 0) {
            loadGame();
        }
        menuIndex = 0;
        setState(17);
    }

    /**
     * A full-height panel holds the wrapped question, text 42, and two answer rows for no and yes
     * below it, with the highlight band on row menuIndex.
     */
    private void drawResetScoresScreen(Graphics graphics) {
        drawTableBackground(graphics);
        drawTextPanel(graphics, 0, 2 * marginY + bannerHeight, resetScoresTitleTextId, true);
        graphics.setClip(0, 0, areaWidth, areaHeight);
        for (int i = 0; bannerWidth + i * 2 * bannerTileWidth < areaWidth; i++) {
            graphics.drawImage(images[12], i * bannerTileWidth, marginY, 0);
            graphics.drawImage(images[12], areaWidth - (i + 1) * bannerTileWidth, marginY, 0);
        }
        graphics.drawImage(images[3], areaWidth / 2, marginY, 17);
        int lines = TextMetrics.lineCount(areaWidth, midlet.font.texts[42]);
        int top = 2 * marginY + bannerHeight + menuRects[2][3] + menuRects[3][3] + menuRects[14][3];
        drawPanel(graphics, 0, top, -1, -1);
        int textY = top + menuRects[2][3];
        midlet.font.drawWrapped(graphics, areaWidth / 2, textY + (menuRects[14][3] - TextMetrics.lineHeight) / 2, areaWidth, 1,
                lines, midlet.font.texts[42], true);
        // The band's y is the text height (lines rows) plus menuIndex rows, so menuIndex 1 puts it
        // on the second answer.
        for (int i = 0; i < areaWidth / menuRects[17][2]; i++) {
            drawSprite(graphics, images[2], menuRects[17], i * menuRects[17][2],
                    textY + lines * menuRects[14][3] + menuIndex * menuRects[14][3]);
        }
        midlet.font.drawWrapped(graphics, areaWidth / 2,
                textY + lines * menuRects[14][3] + (menuRects[14][3] - TextMetrics.lineHeight) / 2, areaWidth, 1, lines,
                midlet.font.texts[noYesTextIds[0]], true);
        midlet.font.drawWrapped(graphics, areaWidth / 2,
                textY + (lines + 1) * menuRects[14][3] + (menuRects[14][3] - TextMetrics.lineHeight) / 2, areaWidth, 1,
                lines, midlet.font.texts[noYesTextIds[1]], true);
    }

    /**
     * Row 1 clears the records through resetRecords. Both rows then return to the options screen
     * 10.
     */
    private void handleResetScoresKey(int keyCode) {
        if (keyCode != KEY_NUM5 && gameAction != FIRE) {
            if (keyCode == KEY_NUM2 || gameAction == UP || keyCode == KEY_NUM8 || gameAction == DOWN) {
                menuIndex = (menuIndex + 1) % 2;
            }
            return;
        }
        if (menuIndex == 1) {
            menuIndex = 0;
            resetRecords();
        }
        setState(10);
    }

    /**
     * Row 1 stops the music and ends the program through SolitaireTHQ.quitApp. Row 0 returns to
     * the main menu.
     */
    private void handleQuitKey(int keyCode) {
        if (keyCode != KEY_NUM5 && gameAction != FIRE) {
            if (keyCode == KEY_NUM2 || gameAction == UP || keyCode == KEY_NUM8 || gameAction == DOWN) {
                menuIndex = (menuIndex + 1) % 2;
            }
            return;
        }
        if (menuIndex == 1) {
            stopMusic();
            SolitaireTHQ.quitApp();
            return;
        }
        menuIndex = 0;
        setState(5);
    }

    /**
     * Up wraps from row 0 to the last row by hand, and down wraps with modulo. Fire sends rows 0
     * to 5 to screens 6, 11, 10, 9, 8 and 7, then resets the highlight.
     */
    private void handleMainMenuKey(int keyCode) {
        if (keyCode != KEY_NUM5 && gameAction != FIRE) {
            if (keyCode != KEY_NUM2 && gameAction != UP) {
                if (keyCode == KEY_NUM8 || gameAction == DOWN) {
                    menuIndex = (menuIndex + 1) % mainMenuTextIds.length;
                }
            } else {
                menuIndex--;
                if (menuIndex < 0) {
                    menuIndex = mainMenuTextIds.length - 1;
                    return;
                }
            }
            return;
        }
        switch (menuIndex) {
            case 0:
                setState(6);
                break;
            case 1:
                setState(11);
                break;
            case 2:
                setState(10);
                break;
            case 3:
                setState(9);
                break;
            case 4:
                setState(8);
                break;
            case 5:
                setState(7);
                break;
            default:
                break;
        }
        menuIndex = 0;
    }

    /**
     * Rows 0 to 2 open the music prompt (4), the language prompt (3) and the reset-scores prompt
     * (15). Up adds length - 1 so the index never goes negative. Example: 3 rows and menuIndex 0
     * give 2.
     */
    private void handleOptionsKey(int keyCode) {
        if (keyCode == KEY_NUM5 || gameAction == FIRE) {
            switch (menuIndex) {
                case 0:
                    menuIndex = 0;
                    setState(4);
                    return;
                case 1:
                    menuIndex = 0;
                    setState(3);
                    return;
                case 2:
                    menuIndex = 0;
                    setState(15);
                    break;
                default:
                    break;
            }
            return;
        }
        if (keyCode == KEY_NUM2 || gameAction == UP) {
            menuIndex = (menuIndex + optionsMenuTextIds.length - 1) % optionsMenuTextIds.length;
            return;
        }
        if (keyCode == KEY_NUM8 || gameAction == DOWN) {
            menuIndex = (menuIndex + 1) % optionsMenuTextIds.length;
        }
    }

    /**
     * Draws the live board, the pause title, and a box of pauseMenuTextIds rows centred in the
     * space below the title. Row 1 shows the music setting, built from its label and the no/yes
     * word for musicChoice, with arrows on both sides.
     */
    private void drawPauseScreen(Graphics graphics) {
        drawGameBoard(graphics);
        drawTextPanel(graphics, 0, 2 * marginY, pauseTitleTextId, true);
        int width = measureTextBox(pauseMenuTextIds);
        int titleHeight = 2 * marginY + menuRects[14][3] + 2 * menuRects[2][3];
        // top centres the box, splitting the free height below the title evenly above and below
        // it.
        int top = titleHeight
                + (areaHeight - (titleHeight + headerHeight + gap * pauseMenuTextIds.length + menuRects[4][3] + menuRects[5][3]))
                        / 2;
        graphics.setClip(0, 0, areaWidth, areaHeight);
        // The banner is skipped on screens 18, 13 and 14.
        if (screen != 18 && screen != 13 && screen != 14) {
            for (int i = 0; bannerWidth + i * 2 * bannerTileWidth < areaWidth; i++) {
                graphics.drawImage(images[12], i * bannerTileWidth, marginY, 0);
                graphics.drawImage(images[12], areaWidth - (i + 1) * bannerTileWidth, marginY, 0);
            }
            graphics.drawImage(images[3], areaWidth / 2, marginY, 17);
        }
        drawNinePatch(graphics, images[2], (areaWidth - width) / 2, top, width, menuIndex, pauseMenuTextIds.length);
        for (int i = 0; i < pauseMenuTextIds.length; i++) {
            if (i == 1) {
                midlet.font.drawWrapped(graphics, areaWidth / 2,
                        top + menuRects[2][3] + i * menuRects[14][3] + (menuRects[14][3] - TextMetrics.lineHeight) / 2,
                        width - menuRects[0][2] - menuRects[1][2], 1, pauseMenuTextIds.length,
                        new StringBuffer().append(midlet.font.texts[pauseMenuTextIds[i]])
                                .append(midlet.font.texts[noYesTextIds[musicChoice]]).toString(),
                        true);
                drawSprite(graphics, images[2], menuRects[12],
                        (areaWidth - TextMetrics.textWidth(new StringBuffer().append(midlet.font.texts[pauseMenuTextIds[i]])
                                .append(midlet.font.texts[noYesTextIds[musicChoice]]).toString())) / 2 - 3 * menuRects[12][2],
                        top + menuRects[2][3] + i * menuRects[14][3] + (menuRects[14][3] - menuRects[12][3]) / 2);
                drawSprite(graphics, images[2], menuRects[13],
                        (areaWidth + TextMetrics.textWidth(new StringBuffer().append(midlet.font.texts[pauseMenuTextIds[i]])
                                .append(midlet.font.texts[noYesTextIds[musicChoice]]).toString())) / 2 + 2 * menuRects[13][2],
                        top + menuRects[2][3] + i * menuRects[14][3] + (menuRects[14][3] - menuRects[13][3]) / 2);
            } else {
                midlet.font.drawWrapped(graphics, areaWidth / 2,
                        top + menuRects[2][3] + i * menuRects[14][3] + (menuRects[14][3] - TextMetrics.lineHeight) / 2,
                        width - menuRects[0][2] - menuRects[1][2], 1, pauseMenuTextIds.length,
                        midlet.font.texts[pauseMenuTextIds[i]], true);
            }
        }
    }

    /**
     * Left or right toggles musicChoice only on row 1. On any row they also write musicChoice into
     * the music preference and start or stop the music to match. Fire on row 0 resumes, on the
     * second-to-last row opens the restart prompt 20, and on the last row opens save-and-quit 21.
     */
    private void handlePauseKey(int keyCode) {
        if (keyCode != KEY_NUM5 && gameAction != FIRE) {
            if (keyCode == KEY_NUM6 || gameAction == RIGHT || keyCode == KEY_NUM4 || gameAction == LEFT) {
                if (menuIndex == 1) {
                    musicChoice = (musicChoice + 1) % 2;
                }
                midlet.pref.musicEnabled = musicChoice == 1;
                if (midlet.pref.musicEnabled) {
                    startMusic(1);
                    return;
                }
                stopMusic();
                return;
            }
            if (keyCode == KEY_NUM2 || gameAction == UP) {
                menuIndex = (menuIndex + pauseMenuTextIds.length - 1) % pauseMenuTextIds.length;
                return;
            }
            if (keyCode == KEY_NUM8 || gameAction == DOWN) {
                menuIndex = (menuIndex + 1) % pauseMenuTextIds.length;
            }
        } else {
            if (menuIndex == 0) {
                // Resuming restarts the clock only when timedGame is 1.
                if (timedGame == 1) {
                    clockStopped = false;
                }
                timeFrozen = false;
                setState(12);
                return;
            }
            if (menuIndex == pauseMenuTextIds.length - 2) {
                menuIndex = 0;
                setState(20);
                return;
            }
            if (menuIndex == pauseMenuTextIds.length - 1) {
                menuIndex = 0;
                setState(21);
            }
        }
    }

    /**
     * Fire reloads texts only when the chosen language differs from SaveStore.language. After the
     * intro (introDone) it returns to options; otherwise advanceState continues the startup
     * sequence.
     */
    private void handleLanguageKey(int keyCode) {
        if (keyCode != KEY_NUM5 && gameAction != FIRE) {
            if (keyCode != KEY_NUM2 && gameAction != UP) {
                if (keyCode == KEY_NUM8 || gameAction == DOWN) {
                    menuIndex = (menuIndex + 1) % languageTextIds.length;
                }
                return;
            }
            menuIndex = (menuIndex + languageTextIds.length - 1) % languageTextIds.length;
            return;
        }
        if (SaveStore.language != menuIndex) {
            SaveStore.language = menuIndex;
            midlet.font.loadLanguage(SaveStore.language);
        }
        menuIndex = 0;
        if (introDone) {
            setState(10);
            return;
        }
        advanceState();
    }

    /**
     * Row 1 turns music on and starts it, and row 0 turns it off and stops it. During startup the
     * prompt then loads images with 1 and opens the main menu.
     */
    private void handleMusicPromptKey(int keyCode) {
        if (keyCode != KEY_NUM5 && gameAction != FIRE) {
            if (keyCode == KEY_NUM2 || gameAction == UP || keyCode == KEY_NUM8 || gameAction == DOWN) {
                menuIndex = (menuIndex + 1) % 2;
            }
            return;
        }
        midlet.pref.musicEnabled = menuIndex == 1;
        if (midlet.pref.musicEnabled) {
            startMusic(1);
        } else {
            stopMusic();
        }
        menuIndex = 0;
        if (introDone) {
            setState(10);
            return;
        }
        loadImages(1);
        setState(5);
    }

    /**
     * Shows the five best results of the game at menuIndex, between arrows, in a table of rank,
     * moves and time. A stored 999 prints as --- and a time of 00:00 as --:--.
     */
    private void drawScoresScreen(Graphics graphics) {
        drawTableBackground(graphics);
        drawTextPanel(graphics, 0, 2 * marginY + bannerHeight, bestScoresTitleTextId, true);
        graphics.setClip(0, 0, areaWidth, areaHeight);
        for (int i = 0; bannerWidth + i * 2 * bannerTileWidth < areaWidth; i++) {
            graphics.drawImage(images[12], i * bannerTileWidth, marginY, 0);
            graphics.drawImage(images[12], areaWidth - (i + 1) * bannerTileWidth, marginY, 0);
        }
        graphics.drawImage(images[3], areaWidth / 2, marginY, 17);
        int rowY = 2 * marginY + bannerHeight + menuRects[2][3] + menuRects[3][3] + menuRects[14][3];
        for (int i = 0; i < areaWidth / menuRects[17][2] + 1; i++) {
            drawSprite(graphics, images[2], menuRects[17], i * menuRects[17][2], rowY);
        }
        midlet.font.drawWrapped(graphics, areaWidth >> 1, rowY + (menuRects[14][3] - TextMetrics.lineHeight) / 2, areaWidth, 1, 1,
                midlet.font.texts[gameNameTextIds[menuIndex]], true);
        drawSprite(graphics, images[2], menuRects[12],
                (areaWidth - TextMetrics.textWidth(midlet.font.texts[gameNameTextIds[menuIndex]])) / 2 - 3 * menuRects[12][2],
                rowY + (menuRects[14][3] - menuRects[12][3]) / 2);
        drawSprite(graphics, images[2], menuRects[13],
                (areaWidth + TextMetrics.textWidth(midlet.font.texts[gameNameTextIds[menuIndex]])) / 2 + 2 * menuRects[13][2],
                rowY + (menuRects[14][3] - menuRects[12][3]) / 2);
        int tableY = 3 * marginY + bannerHeight + menuRects[2][3] + menuRects[3][3] + menuRects[14][3] + menuRects[17][3];
        // rows is indexed by table column, then by rank. Ranks are boxed as Integer objects
        // because drawTable takes Object cells.
        Object[][] rows = new Object[3][5];
        for (int i = 0; i < 5; i++) {
            rows[0][i] = new Integer(i + 1);
            String moves = new Integer(midlet.pref.scores[menuIndex][i]).toString();
            if (moves.equals("999")) {
                rows[1][i] = "---";
            } else {
                rows[1][i] = moves;
            }
            if (midlet.pref.times[menuIndex][i].equals("00:00")) {
                rows[2][i] = "--:--";
            } else {
                rows[2][i] = midlet.pref.times[menuIndex][i];
            }
        }
        drawTable(graphics, tableY, menuRects, scoreColumnTextIds, 6, rows);
    }

    /**
     * The result overlay is drawn over the frozen board, and its highlight follows resultRow
     * instead of menuIndex.
     */
    private void drawResultScreen(Graphics graphics) {
        drawGameBoard(graphics);
        drawTextPanel(graphics, 0, 2 * marginY, resultTitleTextId, true);
        drawTextBox(graphics, images[2], resultMenuTextIds, 2 * marginY + menuRects[14][3] + 2 * menuRects[2][3], resultRow);
    }

    /**
     * resultRow flips between 3 and 4 on up or down. Fire on 3 deals a new game of the same kind.
     * Fire on 4 returns to the main menu with no game chosen and resets resultRow to 3.
     */
    private void handleResultKey(int keyCode) {
        if (keyCode != KEY_NUM5 && gameAction != FIRE) {
            if (keyCode == KEY_NUM2 || gameAction == UP || keyCode == KEY_NUM8 || gameAction == DOWN) {
                if (resultRow == 3) {
                    resultRow = 4;
                    return;
                }
                resultRow = 3;
            }
        } else {
            if (resultRow == 3) {
                resetGame();
                timeFrozen = false;
                loadImages(-1);
                setState(12);
                return;
            }
            if (resultRow == 4) {
                currentGame = 8;
                resetGame();
                timeFrozen = false;
                loadImages(1);
                resultRow = 3;
                setState(5);
            }
        }
    }

    /**
     * A title panel sizes itself to the wrapped line count and centres the text. Otherwise the
     * panel fills to the screen bottom and draws textId through the shared scroll window fields.
     */
    private void drawTextPanel(Graphics graphics, int x, int y, int textId, boolean title) {
        int lines = TextMetrics.lineCount(areaWidth, midlet.font.texts[textId]);
        int textY = y + menuRects[2][3] + (menuRects[14][3] - TextMetrics.lineHeight) / 2;
        if (title) {
            drawPanel(graphics, 0, y, lines, -1);
            midlet.font.drawWrapped(graphics, areaWidth >> 1, textY, areaWidth, 1, lines, midlet.font.texts[textId], title);
            return;
        }
        drawPanel(graphics, 0, y, -1, -1);
        drawScrollText(graphics, scrollViewHeight, textId, scrollFirstLine, scrollLastLine, scrollVisibleLines, scrollLineCount, false);
    }

    /**
     * Unlocked, the panel's first row is highlighted and shows the game name between arrows above
     * the scrolling rules. Locked, only the rules text scrolls.
     */
    private void drawGameRules(Graphics graphics, int x, int y, int[] texts, int index, boolean locked) {
        int textY = y + menuRects[2][3];
        TextMetrics.lineCount(areaWidth - 2 * marginX, midlet.font.texts[texts[index]]);
        if (!locked) {
            // drawPanel highlights row 0 whenever its highlight argument is 0 or more, so passing
            // index does that for any game.
            drawPanel(graphics, 0, y, -1, index);
            midlet.font.drawWrapped(graphics, areaWidth >> 1, textY + (menuRects[14][3] - TextMetrics.lineHeight) / 2, areaWidth,
                    1, 1, midlet.font.texts[gameNameTextIds[index]], true);
            drawSprite(graphics, images[2], menuRects[12],
                    (areaWidth - TextMetrics.textWidth(midlet.font.texts[gameNameTextIds[index]])) / 2 - 3 * menuRects[12][2],
                    textY + (menuRects[14][3] - menuRects[12][3]) / 2);
            drawSprite(graphics, images[2], menuRects[13],
                    (areaWidth + TextMetrics.textWidth(midlet.font.texts[gameNameTextIds[index]])) / 2 + 2 * menuRects[13][2],
                    textY + (menuRects[14][3] - menuRects[13][3]) / 2);
            drawScrollText(graphics, scrollViewHeight, texts[index], scrollFirstLine, scrollLastLine, scrollVisibleLines, scrollLineCount, true);
            return;
        }
        drawPanel(graphics, 0, y, -1, -1);
        drawScrollText(graphics, scrollViewHeight, texts[index], scrollFirstLine, scrollLastLine, scrollVisibleLines, scrollLineCount, false);
    }

    /**
     * Steps of a card turn, all drawn at the card's position: 0 is the card back, 1 is
     * backRects[1] from cardSheet, and any other value is faceRects[1].
     */
    private void drawFlipFrame(Graphics graphics, Card card, int step) {
        if (step == 0) {
            drawCardBack(graphics, card.x, card.y);
            return;
        }
        if (step == 1) {
            drawSprite(graphics, cardSheet, backRects[1], card.x, card.y);
            return;
        }
        drawSprite(graphics, cardSheet, faceRects[1], card.x, card.y);
    }

    /**
     * Draws a full-width panel: a top border strip, rows of menuRects[14] tiles, and a bottom
     * border after rows rows when rows is 0 or more. A negative rows fills to the bottom with no
     * border. Example: area height 320, y 100, border 10 and rows of 20 give 11 rows. A highlight
     * of 0 or more draws row 0 with the menuRects[17] tile.
     */
    private void drawPanel(Graphics graphics, int x, int y, int rows, int highlight) {
        for (int i = 0; i < areaWidth / menuRects[2][2] + 1; i++) {
            drawSprite(graphics, images[2], menuRects[2], x + i * menuRects[2][2], y);
        }
        if (rows >= 0) {
            for (int i = 0; i < areaWidth / menuRects[3][2] + 1; i++) {
                drawSprite(graphics, images[2], menuRects[3], x + i * menuRects[3][2],
                        y + menuRects[2][3] + rows * menuRects[14][3]);
            }
        } else {
            rows = (areaHeight - y - menuRects[2][3]) / menuRects[14][3] + 1;
        }
        for (int row = 0; row < rows; row++) {
            for (int column = 0; column < areaWidth / menuRects[14][2] + 1; column++) {
                if (row == 0 && highlight >= 0) {
                    drawSprite(graphics, images[2], menuRects[17], x + column * menuRects[17][2], y + menuRects[2][3]);
                } else {
                    drawSprite(graphics, images[2], menuRects[14], x + column * menuRects[14][2],
                            y + menuRects[2][3] + row * menuRects[14][3]);
                }
            }
        }
    }

    /**
     * Anchor 3 is HCENTER | VCENTER in MIDP Graphics, so the image is centred on the screen.
     */
    private void drawSplash(Graphics graphics, int color, Image image) {
        graphics.setClip(0, 0, areaWidth, areaHeight);
        graphics.setColor(color);
        graphics.fillRect(0, 0, areaWidth, areaHeight);
        graphics.drawImage(image, areaWidth / 2, areaHeight / 2, 3);
    }

    private void drawTableBackground(Graphics graphics) {
        // Each pair of games shares a column of the background strip. Other values of currentGame
        // use column 0.
        backgroundTileRect = new int[4];
        backgroundTileRect[1] = 0;
        backgroundTileRect[2] = backgroundTileWidth;
        backgroundTileRect[3] = backgroundTileHeight;
        switch (currentGame) {
            case 0:
                backgroundTileRect[0] = backgroundTileWidth;
                break;
            case 1:
                backgroundTileRect[0] = backgroundTileWidth;
                break;
            case 2:
                backgroundTileRect[0] = 2 * backgroundTileWidth;
                break;
            case 3:
                backgroundTileRect[0] = 2 * backgroundTileWidth;
                break;
            case 4:
                backgroundTileRect[0] = 3 * backgroundTileWidth;
                break;
            case 5:
                backgroundTileRect[0] = 3 * backgroundTileWidth;
                break;
            case 6:
                backgroundTileRect[0] = 4 * backgroundTileWidth;
                break;
            case 7:
                backgroundTileRect[0] = 4 * backgroundTileWidth;
                break;
            default:
                backgroundTileRect[0] = 0;
                break;
        }
        int y = 0;
        // When a tile reaches the right edge, x is set to minus one tile width so the loop's
        // increment brings it back to 0 on the next row. Rows go on while y is at most areaHeight,
        // so the last row may hang below the screen.
        for (int x = 0; x < areaWidth; x += backgroundTileRect[2]) {
            drawSprite(graphics, images[4], backgroundTileRect, x, y);
            if (x + backgroundTileRect[2] >= areaWidth && y <= areaHeight) {
                x = -backgroundTileRect[2];
                y += backgroundTileRect[3];
            }
        }
    }

    /**
     * Restores a game from record currentGame + 2. Returns false when the record holds only the
     * 1-byte "no save" marker, or when anything fails.
     */
    private boolean loadGame() {
        try {
            recordStore = RecordStore.openRecordStore(recordStoreName, true);
            byte[] record = recordStore.getRecord(currentGame + 2);
            // A save too big for the store leaves a 1-byte record, which fails this test.
            if (record.length > 1) {
                byteIn = new ByteArrayInputStream(record);
                dataIn = new DataInputStream(byteIn);
                // The first boolean goes into gameRestored, so a save written with true makes
                // drawGameBoard skip dealNewGame once.
                gameRestored = dataIn.readBoolean();
                // currentGame is replaced by the value stored in the record before the per-game
                // block is chosen.
                currentGame = dataIn.readInt();
                pileCount = dataIn.readInt();
                // columns is sized from the saved pileCount before the per-game loader fills it.
                columns = new Pile[pileCount];
                columnWidth = dataIn.readInt();
                dealPending = dataIn.readBoolean();
                stockY = dataIn.readInt();
                tableauY = dataIn.readInt();
                firstFoundation = dataIn.readInt();
                cursorPile = dataIn.readInt();
                cursorCard = dataIn.readInt();
                cursorDrawX = dataIn.readInt();
                cursorDrawY = dataIn.readInt();
                cursorX = dataIn.readInt();
                cursorY = dataIn.readInt();
                timedGame = dataIn.readInt();
                cardMargin = dataIn.readInt();
                startTime = dataIn.readLong();
                lastTick = dataIn.readLong();
                elapsedTime = dataIn.readLong();
                currentTick = dataIn.readLong();
                minutesTens = dataIn.readLong();
                minutesOnes = dataIn.readLong();
                secondsTens = dataIn.readLong();
                secondsOnes = dataIn.readLong();
                movingCount = dataIn.readInt();
                queuedCount = dataIn.readInt();
                movesMade = dataIn.readInt();
                dealInProgress = dataIn.readBoolean();
                maxDistance = dataIn.readInt();
                // The animation arrays are new: 52 moving slots, and 104 queued slots for Spider
                // or 52 for the other games.
                movingCards = new Card[52];
                if (currentGame == 1) {
                    queuedCards = new Card[104];
                } else {
                    queuedCards = new Card[52];
                }
                // The held-card flag and its 29 bytes follow the header, matching the order
                // handleSaveAndQuitKey wrote them in.
                if (dataIn.readBoolean()) {
                    heldCard = new Card();
                    byte[] data = new byte[29];
                    dataIn.readFully(data);
                    heldCard.fromBytes(data);
                }
                switch (currentGame) {
                    case 0:
                        loadKlondike();
                        break;
                    case 1:
                        loadSpider();
                        break;
                    case 2:
                        loadTriPeaks();
                        break;
                    case 3:
                        loadFreeCell();
                        break;
                    case 4:
                        loadGolf();
                        break;
                    case 5:
                        loadCanfield();
                        break;
                    case 6:
                        loadScorpion();
                        break;
                    case 7:
                        loadPairs();
                        break;
                    default:
                        break;
                }
                dataIn.close();
                byteIn.close();
                recordStore.closeRecordStore();
                return true;
            }
            recordStore.closeRecordStore();
            return false;
        } catch (Exception exception) {
            System.out.println("ERREUR LORS DU CHARGEMENT");
            exception.printStackTrace();
            return false;
        }
    }

    /**
     * Adds up the counts from firstFoundation to the end, and a total of 52 means every card is on
     * a foundation. Piles before firstFoundation, such as the stock, are left out.
     */
    private boolean isFoundationComplete() {
        int total = 0;
        for (int index = firstFoundation; index < foundations.length; index++) {
            total += foundations[index].count;
        }
        return total == 52;
    }
}
