package temp;

import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

import unnamed.Card;
import unnamed.Pile;

public abstract class SolitaireCanvas extends FullCanvas implements Runnable {

	protected static String recordStoreName = "RS_SOL_8x1";

	RecordStore recordStore;

	protected int stackCount = 8;

	protected int scrollOffset = 0;

	protected int skipLabel;

	protected int selectLabel;

	protected int backLabel;

	/**
	 * Number of animation steps for the card currently being sent off.
	 */
	private int animSteps;

	/**
	 * Manhattan distance of the last started card move.
	 */
	public int moveDistance;

	/**
	 * Number of cards of a tableau pile shown below the first visible one.
	 */
	protected int columnGap;

	protected int menuLabel;

	protected int textNextLabel;

	protected int textEndLabel;

	protected int confirmLabel;

	protected int leftSoftkey = -1;

	protected int rightSoftkey = -1;

	public int auxIndexOffset;

	public int backgroundColor2 = 0xffffff;
	public int pileCount = 10;

	protected boolean paused = false;
	protected int[] rankCodes = new int[] { 13, 14, 15, 16, 17, 18 };
	protected int[] cardAnimFrames = new int[] { 20, 21, 22 };

	protected long lastClickTime;
	private boolean doubleClick;
	protected int dragThreshold;
	private int dragCount;
	protected int dragMultiplier;
	protected int fanOffset;
	protected int hintPile;
	protected Pile[] foundations;
	protected Card heldCard;
	protected Pile[] tableau2;
	protected int columnWidth;
	protected int stockY;
	protected int tableauY;
	protected int activePile;
	protected int cursorPile;
	protected int cursorCard;
	protected int cursorX;
	protected int cursorY;
	protected boolean cursorActive;
	protected boolean animating;
	public Card[] movingCards;
	public Card[] animCards;
	public int movingCount;
	public int animCount;
	public int maxDistance;
	public int cursorRow;
	public int movesMade;

	/**
	 * Handles the select key. Two presses within 300 ms act as a double click; it sends a card to
	 * the foundation of its suit. A single press picks up a card or run, puts it down on the pile
	 * under the cursor, or drops the selection.
	 */
	public final void onTick() {
		// Two presses within 300 ms count as a double click
		if (System.currentTimeMillis() - lastClickTime < 300)
			doubleClick = true;
		lastClickTime = System.currentTimeMillis();
		Pile pile = tableau2[cursorPile];
		if (cursorActive) {
			if (doubleClick) {
				// Send the selected top card to the foundation of its suit
				if (movingCount == 0) {
					if (heldCard == pile.top() && pile.count > 0) {
						if (foundations[activePile + pile.top().suit].count > 0) {
							if (isOneStepApart(pile.top(), foundations[activePile + pile.top().suit].top(), false)) {
								startCardMove(pile.top(), true);
								updateRunStart(cursorPile);
								// Shrinks the visible window after the top card leaves. When the
								// window already starts at 0 and still spans the full gap, the
								// first shown index is also stepped back and the pile re-spread.
								if (pile.endIndex > 0)
									pile.endIndex--;
								// Shrinks the visible window after the top card leaves. When the
								// window already starts at 0 and still spans the full gap, the
								// first shown index is also stepped back and the pile re-spread.
								if (pile.startIndex > 0 || (pile.startIndex == 0 && pile.endIndex == columnGap)) {
									pile.startIndex--;
									spreadPile(pile);
								}
								if (pile.startIndex == 0)
									cursorCard--;
								// An empty pile keeps the cursor on its first slot. Otherwise the
								// cursor sits one row below the card it points at, 10 pixels per
								// row.
								if (pile.count == 0)
									cursorY = tableauY + 10;
								else
									cursorY = tableauY + (cursorCard + 1) * 10;
								// The 7-pixel offset places the cursor inside the column rather
								// than at its left edge.
								startMove(cursorPile * columnWidth + 7, cursorY);
							}
						}
					}
				}
				doubleClick = false;
			} else if (pile.count > 0 && pile.top().selected) {
				// Deselect a selected card/run
				for (int i = pile.count - 1; i >= 0 && pile.cards[i].selected; i--)
					pile.cards[i].selected = false;
				heldCard = null;
			} else if (heldCard != null) {
				if (heldCard.fanned) {
					// The allowed run length scales with the multiplier. Dropping onto a non-empty
					// pile allows one more factor than dropping onto an empty pile. The threshold
					// is multiplied in place, so it grows on every such press.
					if (pile.count > 0)
						dragThreshold *= dragMultiplier + 1;
					else
						dragThreshold *= dragMultiplier;
					// A run longer than the threshold cannot be moved; its selection is cleared
					// instead.
					if (dragCount <= dragThreshold) {
						if (pile.count == 0 || (pile.count > 0 && isOneStepApart(heldCard, pile.top(), true))) {
							int oldPile = heldCard.stackIndex;
							moveSequence();
							cursorCard = pile.endIndex - pile.startIndex;
							startMove(cursorRow, tableauY + (cursorCard + 1) * 10);
							updateRunStart(oldPile);
							updateRunStart(cursorPile);

						} else {
							Pile oldPile = tableau2[heldCard.stackIndex];
							for (int i = oldPile.count - 1; i >= 0; i--) {
								if (oldPile.cards[i].selected) {
									oldPile.cards[i].selected = false;
								}
							}
							heldCard = null;
						}
					} else {
						Pile oldPile = tableau2[heldCard.stackIndex];
						for (int i = oldPile.count - 1; i >= 0; i--) {
							if (oldPile.cards[i].selected) {
								oldPile.cards[i].selected = false;
							}
						}
						heldCard = null;
					}
				} else {
					if (pile.count != 0 && !isOneStepApart(foundations[heldCard.stackIndex - auxIndexOffset].top(), pile.top(),
							true)) {
						foundations[heldCard.stackIndex - auxIndexOffset].top().selected = false;
						heldCard = null;
					} else {
						// Move the held card from its cell back onto the tableau pile
						Card card = foundations[heldCard.stackIndex - auxIndexOffset].top();
						SolitaireCanvas canvas = this;
						Pile pile2 = canvas.tableau2[canvas.cursorPile];
						// Number of cards in the pile below the last shown one, taken before the
						// add. It sets how far below the current second-to-top card the new card
						// lands.
						int anim = pile2.count - pile2.endIndex;
						boolean flag = false;
						// An empty target pile takes the card at the top slot, not relative to an
						// existing card.
						if (pile2.count == 0) {
							flag = true;
						}
						pile2.push(card);
						canvas.foundations[card.stackIndex - canvas.auxIndexOffset].remove(card);
						pile2.endIndex = pile2.count - 1;
						if (pile2.endIndex - canvas.columnGap > 0) {
							pile2.startIndex = pile2.endIndex - canvas.columnGap;
						} else
							pile2.startIndex = 0;
						// Positions are kept in 24.8 fixed point, so shifting by 8 keeps 8 bits of
						// fraction for the per-step movement.
						card.offsetX = card.x << 8;
						card.offsetY = card.y << 8;
						card.targetX = canvas.cursorPile * canvas.columnWidth;
						if (flag)
							card.targetY = canvas.tableauY + (pile2.count - 1) * 10;
						else {
							card.targetY = pile2.cards[pile2.count - 2].y + (2 - anim) * 10;
							// Past the visible gap the pile is full, so the new top card is pulled
							// up one row to stay inside the drawn column.
							if (card.targetY > canvas.tableauY + canvas.columnGap * 10) {
								pile2.cards[pile2.count - 1].targetY -= 10;
							}
						}

						// Manhattan distance picks the step count. With maxDistance 200, a
						// distance above 150 takes 12 steps, above 100 takes 10, above 50 takes 8,
						// and anything shorter takes 6. Longer moves therefore get more frames
						// without running much faster.
						moveDistance = Math.abs(card.targetX - card.x) + Math.abs(card.targetY - card.y);
						if (moveDistance > 3 * canvas.maxDistance / 4)
							canvas.animSteps = 12;
						else if (canvas.moveDistance > canvas.maxDistance / 2)
							canvas.animSteps = 10;
						else if (canvas.moveDistance > canvas.maxDistance / 4)
							canvas.animSteps = 8;
						else
							canvas.animSteps = 6;
						// Shifting binds looser than subtraction, so this is ((targetX - x) << 8)
						// / steps. With a distance of 60 over 6 steps, each step is 2560 in fixed
						// point, which is 10 pixels.
						card.prevX = (card.targetX - card.x << 8) / canvas.animSteps;
						card.prevY = (card.targetY - card.y << 8) / canvas.animSteps;
						card.startY = canvas.animSteps;
						card.place = 1;
						card.fanned = true;
						card.selected = false;
						card.stackIndex = canvas.cursorPile;
						card.hidden = true;
						canvas.movingCards[canvas.movingCount++] = card;
						canvas.heldCard = null;
						canvas.movesMade++;
						spreadPile(pile);
						if (pile.count == 1)
							updateRunStart(cursorPile);
						cursorCard = pile.endIndex - pile.startIndex;
						startMove(cursorPile * columnWidth + 7, tableauY + (cursorCard + 1) * 10);
					}
				}
			} else {
				if (pile.count > 0) {
					// Pick up the run from the cursor down, if it is in sequence
					SolitaireCanvas canvas = this;
					canvas.dragCount = 0;
					Pile pile3 = canvas.tableau2[canvas.cursorPile];
					boolean isSeq = true;
					// The run is picked up only if every card below the cursor is one step from
					// the card above it. Any break leaves nothing selected.
					for (int i = canvas.cursorCard + pile3.startIndex; i < pile3.count - 1; i++) {
						if (!isOneStepApart(pile3.cards[i + 1], pile3.cards[i], true)) {
							isSeq = false;
						}
					}
					if (isSeq) {
						for (int i = canvas.cursorCard + pile3.startIndex; i < pile3.count; i++) {
							pile3.cards[i].selected = true;
							canvas.dragCount++;
						}
						// The held card is the top of the run, which is the card under the cursor,
						// not the pile top.
						canvas.heldCard = pile3.cards[canvas.cursorCard + pile3.startIndex];
					}
				}
			}
		} else {
			Pile pile4 = foundations[cursorPile - auxIndexOffset];
			if (doubleClick) {
				// Cells below activePile hold free cards, and only those may be sent by double
				// click.
				if ((cursorPile - auxIndexOffset) < activePile && pile4.count != 0) {
					if (foundations[activePile + pile4.top().suit].count > 0) {
						if (isOneStepApart(pile4.top(), foundations[activePile + pile4.top().suit].top(), false)) {
							transferCards(pile4.top(), foundations[activePile + pile4.top().suit].top());
						}
					}
				}
				doubleClick = false;
			} else if (pile4.count > 0 && pile4.top().selected) {
				pile4.top().selected = false;
				heldCard = null;
			} else if (heldCard != null) {
				if (heldCard.fanned) {
					int oldPile = heldCard.stackIndex;
					Pile oldStack = tableau2[oldPile];
					// Indices above activePile are foundations. A tableau card goes there only if
					// it is the single top card and nothing is animating.
					if (cursorPile > activePile) {
						if (movingCount == 0 && pile4.count > 0
								&& isOneStepApart(oldStack.top(), pile4.top(), false)) {
							startCardMove(oldStack.top(), true);
							if (oldStack.endIndex > 0)
								oldStack.endIndex--;
							if (oldStack.startIndex > 0 || (oldStack.startIndex == 0 && oldStack.endIndex == columnGap)) {
								oldStack.startIndex--;
								spreadPile(oldStack);
							}
							cursorCard--;
							updateRunStart(oldPile);
						} else {
							for (int i = oldStack.count - 1; i >= 0; i--) {
								if (oldStack.cards[i].selected) {
									oldStack.cards[i].selected = false;
								}
							}
							heldCard = null;
						}
					} else {
						// A cell takes only a single card, and only when the cell does not already
						// hold exactly one.
						if (pile4.count != 1 && dragCount == 1) {
							placeCard2(oldStack.top());
							if (oldStack.endIndex > 0)
								oldStack.endIndex--;
							if (oldStack.startIndex > 0 || (oldStack.startIndex == 0 && oldStack.endIndex == columnGap)) {
								oldStack.startIndex--;
								spreadPile(oldStack);
							}
							cursorCard--;
							updateRunStart(oldPile);
						} else {
							for (int i = oldStack.count - 1; i >= 0; i--) {
								if (oldStack.cards[i].selected) {
									oldStack.cards[i].selected = false;
								}
							}
							heldCard = null;
						}
					}
				} else {
					if ((heldCard.stackIndex <= activePile || cursorPile <= activePile)
							&& (pile4.count == 0 || (pile4.count != 0 && isOneStepApart(heldCard, pile4.top(),
									false)))) {
						placeCard2(foundations[heldCard.stackIndex - auxIndexOffset].top());
					} else {
						foundations[heldCard.stackIndex - auxIndexOffset].top().selected = false;
						heldCard = null;
					}
				}
			} else if (pile4.count > 0) {
				// Aces are never picked back up from a cell or foundation.
				if (pile4.top().rank != 1) {
					pile4.top().selected = true;
					heldCard = pile4.top();
				}
			}
		}
		lastClickTime = System.currentTimeMillis();
	}

	public final void handleKey(int key) {
		switch (key) {
			case Canvas.LEFT:
				moveCursor3(0);
				break;
			case Canvas.RIGHT:
				moveCursor3(1);
				break;
			case Canvas.UP:
				SolitaireCanvas canvas = this;
				Pile pile = canvas.tableau2[canvas.cursorPile];
				if (canvas.cursorActive) {
					// Moves up within the run. The first card of a run, or the first visible card,
					// hands over to scrolling or to leaving the column.
					if (canvas.cursorCard > 0 && !pile.isSelected(canvas.cursorCard + pile.startIndex)) {
						canvas.cursorY = canvas.tableauY + --canvas.cursorCard * 10 + 5;
					} else if (canvas.cursorCard + pile.startIndex > 0 && pile.startIndex > 0
							&& canvas.cursorCard + pile.startIndex != pile.endIndex) {
						// Scroll the pile up to show a hidden card
						pile.startIndex--;
						pile.endIndex--;
						if (canvas.cursorCard != pile.endIndex - pile.startIndex)
							canvas.cursorCard++;
						if (canvas.cursorCard == pile.endIndex - pile.startIndex)
							canvas.cursorY = canvas.tableauY + canvas.cursorCard * 10 + 10;
						else
							canvas.cursorY = canvas.tableauY + canvas.cursorCard * 10 + 5;
						canvas.spreadPile(pile);
					} else {
						// Leaving the tableau skips empty foundation slots at or above activePile,
						// stepping leftwards with wrap-around, so the cursor never rests on an
						// empty foundation.
						while (canvas.foundations[canvas.cursorPile - canvas.auxIndexOffset].count == 0
								&& (canvas.cursorPile - canvas.auxIndexOffset) >= canvas.activePile) {
							// Adding length - offset - 1 and then taking the modulus steps one
							// slot left with wrap-around, and keeps the index shifted by
							// auxIndexOffset.
							canvas.cursorPile = canvas.cursorPile
									+ canvas.foundations.length - canvas.auxIndexOffset - 1;
							canvas.cursorPile = canvas.cursorPile % canvas.foundations.length
									+ canvas.auxIndexOffset;
						}
						canvas.cursorX = canvas.cursorPile * canvas.columnWidth + 7;
						canvas.cursorY = canvas.stockY + 10;
						canvas.cursorActive = false;
						canvas.cursorCard = -1;
					}
				} else {

					if (pile.count > 0)
						canvas.cursorCard = pile.count - 1;
					else
						canvas.cursorCard = 0;
					while (canvas.cursorCard > pile.startIndex && !pile.isSelected(canvas.cursorCard)) {
						canvas.cursorCard--;
					}
					// When the chosen card lies below the visible window, the window is reset to
					// end at the top card.
					if (canvas.cursorCard > pile.endIndex) {

						pile.endIndex = pile.count - 1;
						if (pile.endIndex - canvas.columnGap > 0)
							pile.startIndex = pile.endIndex - canvas.columnGap;
						else
							pile.startIndex = 0;
						canvas.spreadPile(pile);
					}

					canvas.cursorCard -= pile.startIndex;
					// The last visible card is fully shown, so the cursor sits 10 pixels into it.
					// Covered cards only show a 10-pixel strip, so the cursor sits at mid-strip, 5
					// pixels in.
					if (canvas.cursorCard == pile.endIndex - pile.startIndex)
						canvas.cursorY = canvas.tableauY + canvas.cursorCard * 10 + 10;
					else
						canvas.cursorY = canvas.tableauY + canvas.cursorCard * 10 + 5;
					canvas.cursorActive = true;
				}
				break;
			case Canvas.DOWN:
				SolitaireCanvas canvas2 = this;
				Pile pile2 = canvas2.tableau2[canvas2.cursorPile];
				if (canvas2.cursorActive) {
					if ((canvas2.cursorCard + pile2.startIndex) < (pile2.count - 1)
							&& (canvas2.cursorCard + pile2.startIndex) >= 0) {
						// At the bottom edge of the gap with cards still hidden, the window
						// scrolls instead of the cursor.
						if (canvas2.cursorCard == canvas2.columnGap
								&& pile2.cards[canvas2.cursorCard + pile2.startIndex] != pile2.top()) {
							// Scroll the pile down to show a hidden card
							pile2.startIndex++;
							pile2.endIndex++;
							canvas2.spreadPile(pile2);
						} else {
							canvas2.cursorCard++;
							if (canvas2.cursorCard == pile2.endIndex - pile2.startIndex)
								canvas2.cursorY = canvas2.tableauY + canvas2.cursorCard * 10 + 10;
							else
								canvas2.cursorY = canvas2.tableauY + canvas2.cursorCard * 10 + 5;
						}
					} else {
						while (canvas2.foundations[canvas2.cursorPile
								- canvas2.auxIndexOffset].count == 0
								&& (canvas2.cursorPile - canvas2.auxIndexOffset) >= canvas2.activePile) {
							canvas2.cursorPile = canvas2.cursorPile + canvas2.foundations.length
									- canvas2.auxIndexOffset - 1;
							canvas2.cursorPile = canvas2.cursorPile % canvas2.foundations.length
									+ canvas2.auxIndexOffset;
						}
						canvas2.cursorX = canvas2.cursorPile * canvas2.columnWidth + 7;
						canvas2.cursorY = canvas2.stockY + 10;
						canvas2.cursorActive = false;
						canvas2.cursorCard = -1;
					}
				} else {
					if (pile2.count > 0) {
						canvas2.cursorCard = pile2.count - 1;
					} else
						canvas2.cursorCard = 0;
					while (canvas2.cursorCard > pile2.startIndex && !pile2.isSelected(canvas2.cursorCard)) {
						canvas2.cursorCard--;
					}
					canvas2.cursorCard -= pile2.startIndex;
					if (canvas2.cursorCard == pile2.endIndex - pile2.startIndex)
						canvas2.cursorY = canvas2.tableauY + canvas2.cursorCard * 10 + 10;
					else
						canvas2.cursorY = canvas2.tableauY + canvas2.cursorCard * 10 + 5;
					canvas2.cursorActive = true;
				}
				break;
		}
		startMove(cursorX, cursorY);
	}

	private void moveCursor3(int direction) {
		if (cursorActive) {
			// Adding pileCount - 1 modulo pileCount steps one pile left with wrap-around.
			int i = (direction == 0 ? pileCount - 1 : 1);
			// Piles with a count of -1 are not in use and are skipped
			do {
				cursorPile = (cursorPile + i) % pileCount;
			} while (tableau2[cursorPile].count == -1);
			if (tableau2[cursorPile].count == 0) {
				cursorY = tableauY + 10;
				cursorCard = -1;
			} else {
				cursorCard = tableau2[cursorPile].count - 1;
				while (cursorCard > tableau2[cursorPile].startIndex && !tableau2[cursorPile].isSelected(cursorCard)) {
					cursorCard--;
				}
				cursorCard -= tableau2[cursorPile].startIndex;
				if (cursorCard == tableau2[cursorPile].endIndex - tableau2[cursorPile].startIndex)
					cursorY = tableauY + cursorCard * 10 + 10;
				else
					cursorY = tableauY + cursorCard * 10 + 5;
			}
		} else {
			if (direction == 0) {
				cursorPile = cursorPile + foundations.length - auxIndexOffset - 1;
				cursorPile = cursorPile % foundations.length + auxIndexOffset;
				while (foundations[cursorPile - auxIndexOffset].count == 0
						&& (cursorPile - auxIndexOffset) >= activePile) {
					cursorPile = cursorPile + foundations.length - auxIndexOffset - 1;
					cursorPile = cursorPile % foundations.length + auxIndexOffset;
				}
			} else {
				// The step is 1 when auxIndexOffset is even and 0 when it is odd.
				cursorPile = cursorPile + ((auxIndexOffset + 1) % 2);
				cursorPile = cursorPile % foundations.length + auxIndexOffset;
				while (foundations[cursorPile - auxIndexOffset].count == 0
						&& (cursorPile - auxIndexOffset) >= activePile) {
					cursorPile = cursorPile + ((auxIndexOffset + 1) % 2);
					cursorPile = cursorPile % foundations.length + auxIndexOffset;
				}
			}
			cursorY = stockY + 10;
			cursorCard = -1;
		}
		cursorX = cursorPile * columnWidth + 7;
	}

	/**
	 * Moves a card from the tableau or from another cell into the cell or foundation under the
	 * cursor and starts its animation. The card must be the top of its source pile.
	 */
	private void placeCard2(Card card) {
		foundations[cursorPile - auxIndexOffset].push(card);
		if (card.fanned)
			tableau2[card.stackIndex].remove(card);
		else
			foundations[card.stackIndex - auxIndexOffset].remove(card);

		card.targetX = foundations[cursorPile - auxIndexOffset].kind * columnWidth;
		card.targetY = stockY;
		card.offsetX = card.x << 8;
		card.offsetY = card.y << 8;
		moveDistance = Math.abs(card.targetX - card.x) + Math.abs(card.targetY - card.y);
		if (moveDistance > 3 * maxDistance / 4)
			animSteps = 12;
		else if (moveDistance > maxDistance / 2)
			animSteps = 10;
		else if (moveDistance > maxDistance / 4)
			animSteps = 8;
		else
			animSteps = 6;
		card.prevX = (card.targetX - card.x << 8) / animSteps;
		card.prevY = (card.targetY - card.y << 8) / animSteps;
		card.startY = animSteps;
		card.stackIndex = foundations[cursorPile - auxIndexOffset].kind;
		card.place = 1;
		card.selected = false;
		card.fanned = false;
		card.hidden = true;
		movingCards[movingCount++] = card;
		heldCard = null;
		movesMade++;
	}

	/**
	 * Moves a cell card onto the foundation that holds card2, and animates the new top card there.
	 */
	private void transferCards(Card card, Card card2) {
		Pile foundation = foundations[card2.stackIndex - auxIndexOffset];
		foundation.push(card);
		foundations[card.stackIndex - auxIndexOffset].remove(card);
		Card card3 = foundation.top();
		card3.offsetX = card3.x << 8;
		card3.offsetY = card3.y << 8;
		card3.targetX = foundation.kind * columnWidth;
		card3.targetY = stockY;
		moveDistance = Math.abs(card3.targetX - card3.x) + Math.abs(card3.targetY - card3.y);
		if (moveDistance > 3 * maxDistance / 4)
			animSteps = 12;
		else if (moveDistance > maxDistance / 2)
			animSteps = 10;
		else if (moveDistance > maxDistance / 4)
			animSteps = 8;
		else
			animSteps = 6;
		card3.prevX = (card3.targetX - card3.x << 8) / animSteps;
		card3.prevY = (card3.targetY - card3.y << 8) / animSteps;
		card3.startY = animSteps;
		card3.stackIndex = foundation.kind;
		card3.place = 1;
		card3.selected = false;
		card3.fanned = false;
		card3.hidden = true;
		movingCards[movingCount++] = card3;
		heldCard = null;
		movesMade++;
	}

	/**
	 * Starts the deal animation row by row. Only the first four columns get a sixth card; reaching
	 * the first column without one ends the deal. Cards already dealt are skipped.
	 */
	public final void dealCards3() {
		for (int i = 0; i < 6; i++) {
			for (int j = 0; j < tableau2.length; j++) {
				Card card = tableau2[j].cards[i];
				if (j <= 3 || i != 5) {
					if (!card.faceUp) {
						card.offsetX = card.x << 8;
						card.offsetY = card.y << 8;
						card.targetX = j * columnWidth;
						card.targetY = tableauY + i * 10;
						// A single step makes the deal a jump straight to each slot.
						card.startY = 1;
						card.prevX = (card.targetX - card.x << 8) / card.startY;
						card.prevY = (card.targetY - card.y << 8) / card.startY;
						card.hidden = true;
						animCards[animCount++] = card;
					}
				} else {
					animating = false;
					break;
				}
			}
		}
	}

	// Draw

	public final void paintBoard(Graphics buffered) {
		for (int i = 0; i < pileCount; i++) {
			Pile t = tableau2[i];
			// While anything is moving, the card under a pile's top card is redrawn, or an empty
			// slot is drawn, so the spot a moving card leaves is not left blank.
			if (movingCount != 0 || animCount != 0) {
				if (t.count <= 1 || t.startIndex + t.endIndex != t.count - 1 || t.cards[0].hidden) {
					drawBackSlot(buffered, i * columnWidth, tableauY);
				} else {
					t.cards[t.count - 2].draw(buffered, true);
				}
			}
			if (t.count == 0 || !t.cards[0].faceUp) {
				drawBackSlot(buffered, i * columnWidth, tableauY);
			} else {
				if (animCount == 0 && movingCount == 0) {
					if (t.count > 0 && t.top().isInFoundation()) {
						if (hintPile == i) {
							// Send the top card of the hinted pile to the cell at fanOffset
							if (t.top().rank == 13)
								hintPile = -1;
							Card card = t.top();
							SolitaireCanvas canvas = this;
							// The card is removed from the cursor pile even though it was read
							// from pile i, so the two are expected to be the same pile here.
							Pile smallstock = canvas.tableau2[canvas.cursorPile];
							smallstock.pop();
							canvas.foundations[canvas.fanOffset].push(card);
							card.offsetX = card.x << 8;
							card.offsetY = card.y << 8;
							card.targetX = (canvas.fanOffset + 1) * canvas.columnWidth;
							card.targetY = canvas.stockY;
							canvas.animSteps = 4;
							card.prevX = (card.targetX - card.x << 8) / canvas.animSteps;
							card.prevY = (card.targetY - card.y << 8) / canvas.animSteps;
							card.startY = canvas.animSteps;
							// The foundation at slot fanOffset has kind fanOffset + 1.
							card.stackIndex = canvas.fanOffset + 1;
							card.place = 1;
							card.fanned = false;
							card.selected = false;
							card.hidden = true;
							canvas.animCards[canvas.animCount++] = card;
							canvas.refreshPile(canvas.cursorPile);
							canvas.cursorCard = canvas.tableau2[canvas.cursorPile].endIndex
									- canvas.tableau2[canvas.cursorPile].startIndex;
							if (canvas.cursorCard < 0) {
								canvas.cursorY = canvas.tableauY + 10;
							} else if (canvas.cursorCard < canvas.columnGap) {
								canvas.cursorY = canvas.tableauY + (canvas.cursorCard + 1) * 10;
							} else {
								canvas.cursorY = canvas.tableauY + (canvas.columnGap + 1) * 10;
							}
							canvas.startMove(canvas.cursorPile * canvas.columnWidth + 7, canvas.cursorY);
							updateLastCard(i);
						}

					} else if (t.count > 0 && !t.top().isInFoundation()) {
						addToMoving(t.top());
					}
				}
				if (t.count != 0)
					t.draw(buffered);
				else
					drawBackSlot(buffered, i * columnWidth, tableauY);
			}
			// Markers show that cards are hidden above or below the visible window. They are left
			// out while the top card moves.
			if (t.startIndex > 0 && !t.top().hidden)
				drawDiscardMarker(buffered, i * columnWidth, tableauY,1);
			if (t.endIndex < t.count - 1 && !t.top().hidden)
				drawDiscardMarker(buffered, i * columnWidth, tableauY,0);
		}

	}

	/**
	 * True when the second card is exactly one rank above the first; suit is not checked.
	 */
	public static boolean isOneRankBelow(Card cg, Card cg2) {
		if (cg.rank + 1 == cg2.rank)
			return true;
		return false;
	}
}
