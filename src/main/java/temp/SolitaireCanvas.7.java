package temp;

import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Graphics;

import unnamed.Card;
import unnamed.Pile;

public abstract class SolitaireCanvas extends FullCanvas implements Runnable {
    protected static String recordStoreName = "RS_SOL_8x1";
    protected int stackCount = 8;
    protected int scrollOffset = 0;
    protected int skipLabel;
    protected int selectLabel;
    protected int backLabel;
    protected int menuLabel;
    protected int textNextLabel;
    protected int textEndLabel;
    protected int confirmLabel;
    protected int pauseLabel;
    protected int leftSoftkey = -1;
    protected int rightSoftkey = -1;
    public int itemSpacing = 15;
    public int pileCount = 10;
    protected boolean paused = false;
    protected int dragX = 0;
    protected int dragStart = 0;
    protected int baseY = 47;
    protected int dragOffset = 0;
    protected int[] rankCodes = {13, 14, 15, 16, 17, 18};
    protected int[] cardAnimFrames = {20, 21, 22};
    public int borderInset;
    private int[] deckOrder;
    protected long lastClickTime;
    private boolean doubleClick;
    protected int fanOffset;
    protected int hintPile;
    private Card[] allCards;
    private Card[] allCards2;
    protected Pile[] foundations;
    protected Card heldCard;
    protected Pile[] tableau2;
    protected int dealCount;
    protected int deckSize;
    private int cardStart;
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
    private int animSteps;
    protected int canvasHeight;
    protected int columnGap;
    public int auxIndexOffset;
    public Card[] movingCards;
    public Card[] animCards;
    public int movingCount;
    public int animCount;
    public int cursorRow;
    public int cursorCol;
    public int movesMade;

    /**
     * Handles the select key for whichever pile the cursor is on. A second press within 300 ms
     * sets doubleClick, which sends a card to its foundation. The flag stays set until a
     * double-click branch clears it.
     */
    public final void handleSelect2() {
        // two presses within 300 ms count as a double click
        if (System.currentTimeMillis() - this.lastClickTime < 300L) {
            this.doubleClick = true;
        }
        this.lastClickTime = System.currentTimeMillis();
        Pile stockPile = this.tableau2[this.cursorPile];
        if (this.cursorActive) {
        	if (this.doubleClick) {
        		// Suit s is checked against foundations[activePile + s]. With activePile 1, suits
        		// 0 to 3 map to foundations 1 to 4. The foundation must already hold a card, so
        		// this path never starts an empty foundation.
        		if (this.heldCard != null && this.heldCard == stockPile.top() && stockPile.count > 0 && this.foundations[this.activePile + stockPile.top().suit].count > 0 && isOneStepApart(stockPile.top(), this.foundations[this.activePile + stockPile.top().suit].top(), false)) {
        			this.startCardMove(stockPile.top(), true);
        			// The column at auxIndexOffset keeps its visible window as it is. Only the
        			// regular tableau columns shrink their window after losing their top card.
        			if (this.cursorPile != this.auxIndexOffset) {
        				stockPile.endIndex--;
        				// The window is shifted back one card when it was scrolled, or when it had
        				// just reached columnGap cards. This keeps endIndex - startIndex
        				// within the rows that fit on screen.
        				if (stockPile.startIndex > 0 || (stockPile.startIndex == 0 && stockPile.endIndex == this.columnGap)) {
        					stockPile.startIndex--;
        					this.spreadPile(stockPile);
        				}
    				}
        			if (stockPile.endIndex < this.columnGap) {
        				this.cursorCard--;
        			}
        			if (stockPile.count == 0) {
        				// The cursor rests one 10-pixel row below tableauY on an empty pile, and
        				// one row below the last card otherwise.
        				this.cursorY = this.tableauY + 10;
        			} else {
        				this.cursorY = this.tableauY + this.cursorCard * 10 + 10;
        			}
    				this.startMove(this.cursorX, this.cursorY);
            	}
        		this.doubleClick = false;
        		return;
        	}
            // Pressing select on a pile whose top is already selected cancels the whole selected
            // run. The scan walks down from the top and stops at the first unselected card.
            if (stockPile.count > 0 && stockPile.top().selected) {
                int selectIndex = stockPile.count - 1;
                while (selectIndex >= 0 && stockPile.cards[selectIndex].selected) {
                    stockPile.cards[selectIndex].selected = false;
                    --selectIndex;
                }
                this.heldCard = null;
                return;
            }
            if (this.heldCard != null) {
                if (this.heldCard.fanned) {
                    int tempCardId = this.heldCard.stackIndex;
                    Pile tempPile = this.tableau2[tempCardId];
                    // The held run is rejected and deselected when the target is the
                    // auxIndexOffset column. It is also rejected when the target is non-empty and
                    // its top card does not accept the run's first card. An empty target always
                    // accepts.
                    if (this.cursorPile == this.auxIndexOffset || stockPile.count != 0 && (stockPile.count <= 0 || !isOneStepApart(this.heldCard, stockPile.top(), true))) {
                        int selectIndex = tempPile.count - 1;
                        while (selectIndex >= 0) {
                            if (tempPile.cards[selectIndex].selected) {
                                tempPile.cards[selectIndex].selected = false;
                            }
                            --selectIndex;
                        }
                        this.heldCard = null;
                        return;
                    }
                    // A run taken from the auxIndexOffset column is moved card by card here, but
                    // only while the target holds fewer than columnGap cards.
                    if (tempCardId == this.auxIndexOffset && stockPile.count < this.columnGap) {
                    	int moveCount = 0;
                    	int moveFrom = this.heldCard.stackIndex;
                    	Pile moveTo = this.tableau2[this.cursorPile];
                    	Pile moveFromPile = this.tableau2[moveFrom];

                    	for (int k = 0; k < moveFromPile.count; k++) {
                    		if (moveFromPile.cards[k].selected) {
                    			Card t_card = moveFromPile.cards[k];
                    			moveTo.push(t_card);
                    			// Positions are animated in fixed point with 8 fraction bits. For
                    			// example, x = 10 and targetX = 40 over 6 steps gives (30 << 8) /
                    			// 6 = 1280, which is 5 pixels per step.
                    			t_card.offsetX = t_card.x << 8;
                        		t_card.offsetY = t_card.y << 8;
                        		t_card.targetX = this.cursorPile * this.columnWidth;
                        		// Each card lands one 10-pixel row below the previous one, because
                        		// moveTo.count was already increased by add().
                        		t_card.targetY = this.tableauY + ((moveTo.count - 1) * 10);
                        		this.animSteps = 6;
                        		t_card.prevX = ((t_card.targetX - t_card.x) << 8) / this.animSteps;
                        		t_card.prevY = ((t_card.targetY - t_card.y) << 8) / this.animSteps;
                        		t_card.startY = this.animSteps;
                        		t_card.stackIndex = this.cursorPile;
                        		t_card.fanned = true;
                        		t_card.selected = false;
                        		t_card.hidden = true;
                        		this.movingCards[(this.movingCount++)] = t_card;
                        		moveCount++;
                        	}
                    	}
                    	this.startMove(this.cursorPile * this.columnWidth + 7, this.tableauY + moveTo.count * 10);
            			// The cards are removed only after the scan, so removing them cannot shift
            			// indexes while the loop is still reading the source pile. This assumes
            			// the selected cards are the top moveCount cards of the source pile.
            			for (int k = moveCount; k > 0; k--) {
            				moveFromPile.remove(moveFromPile.cards[(moveFromPile.count - k)]);
            			}
            			this.cursorCard = (moveTo.count - 1);
            			this.movesMade++;
            			this.heldCard = null;
                    } else {
	                    this.moveSequence();
	                    if (tempCardId == this.auxIndexOffset) {
	                        // The auxIndexOffset column has no window refresh, so its endIndex
	                        // is advanced by hand after a sequence move.
	                        this.tableau2[this.auxIndexOffset].endIndex++;
	                    }
                    }
                    if (tempCardId != this.auxIndexOffset) {
                        this.refreshPile(tempCardId);
                    }
                    this.refreshPile(this.cursorPile);
                    // The source pile is refreshed a second time when it was scrolled or fully
                    // shown. On an emptied pile, startIndex is then raised by one.
                    if (tempCardId != this.auxIndexOffset && (tempPile.startIndex > 0 || tempPile.endIndex == tempPile.count - 1)) {
                        this.refreshPile(tempCardId);
                        if (tempPile.count == 0) {
                            tempPile.startIndex++;
                        }
                    }
                    // The cursor goes to the last visible card of the target pile. Its index is
                    // relative to startIndex.
                    this.cursorCard = stockPile.endIndex - stockPile.startIndex;
                    this.startMove(this.cursorPile * this.columnWidth + 7, this.tableauY + this.cursorCard * 10 + 10);
                    return;
                }
                // A held card whose stackIndex equals foundations[1].kind came from the waste
                // held in foundations[1].
                if (this.heldCard.stackIndex == this.foundations[1].kind) {
                    // A waste card may go to an empty tableau pile only when the auxIndexOffset
                    // column is also empty. Otherwise it must be one step apart from the target's
                    // top card.
                    if (this.cursorPile != this.auxIndexOffset && (this.tableau2[this.auxIndexOffset].count == 0 && stockPile.count == 0 || this.foundations[1].count > 0 && this.foundations[1].top().selected && isOneStepApart(this.foundations[1].top(), stockPile.top(), true))) {
                        this.placeCard(this.foundations[1].top());
                        this.cursorCard = stockPile.endIndex - stockPile.startIndex;
                        this.startMove(this.cursorPile * this.columnWidth + 7, this.tableauY + (this.cursorCard + 1) * 10);
                        if (stockPile.startIndex > 0) {
                            this.spreadPile(stockPile);
                        }
                        // Taking a card off the waste lowers dealCount, and then the visible waste
                        // is redrawn.
                        --this.dealCount;
                        this.updateVisibleWaste();
                    } else {
                        this.foundations[1].top().selected = false;
                        this.heldCard = null;
                    }
                    return;
                }
                // The held card sits on a foundation. Its index is stackIndex - auxIndexOffset - 1,
                // so with auxIndexOffset 2, column 5 maps to foundations[2].
                if (this.cursorPile == this.auxIndexOffset || (stockPile.count <= 0 || !isOneStepApart(this.foundations[this.heldCard.stackIndex - this.auxIndexOffset - 1].top(), stockPile.top(), true)) && stockPile.count != 0) {
                    this.foundations[this.heldCard.stackIndex - this.auxIndexOffset - 1].top().selected = false;
                    this.heldCard = null;
                    return;
                }
                this.placeCard(this.foundations[this.heldCard.stackIndex - this.auxIndexOffset - 1].top());
                this.cursorCard = stockPile.endIndex - stockPile.startIndex;
                this.startMove(this.cursorPile * this.columnWidth + 7, this.tableauY + (this.cursorCard + 1) * 10);
                if (stockPile.startIndex > 0) {
                    this.spreadPile(stockPile);
                }
                return;
            }
            if (stockPile.count > 0) {
                // This selects from the cursor card up to the top of the pile. cursorCard is
                // relative to startIndex, so the absolute index is cursorCard + startIndex.
                for (int i = this.cursorCard + stockPile.startIndex; i < stockPile.count; ++i) {
                    stockPile.cards[i].selected = true;
                }
                this.heldCard = stockPile.cards[this.cursorCard + stockPile.startIndex];
                return;
            }
        }
        else {
            // With the cursor off the tableau, this branch handles the waste column.
            if (this.cursorPile == this.foundations[1].kind) {
                if (this.doubleClick) {
                    // On a double click, the waste top goes to the foundation of its suit, and
                    // only when that foundation is non-empty and the waste top is one step apart
                    // from its top card.
                    if (this.foundations[1].count != 0 && this.foundations[this.activePile + this.foundations[1].top().suit].count > 0 && isOneStepApart(this.foundations[1].top(), this.foundations[this.activePile + this.foundations[1].top().suit].top(), false)) {
                        this.startCardMove(this.foundations[1].top(), true);
                        this.updateVisibleWaste();
                        --this.cursorCard;
                    }
                    this.doubleClick = false;
                    if (this.foundations[1].count == 0) {
                        this.cursorPile = this.foundations[0].kind;
                        this.cursorX = this.cursorPile * this.columnWidth + 7;
                        this.startMove(this.cursorX, this.cursorY);
                        return;
                    }
                    // With fewer than 3 waste cards, the cursor sits over the last fanned card, 6
                    // pixels apart. At 3 or more it stays at the third fan position, 18 pixels in.
                    if (this.foundations[1].count < 3) {
                        this.cursorX = this.cursorPile * this.columnWidth + this.foundations[1].count * 6 + 2;
                        this.startMove(this.cursorX, this.cursorY);
                        return;
                    }
                    this.cursorX = this.cursorPile * this.columnWidth + 18 + 7;
                    this.startMove(this.cursorX, this.cursorY);
                    return;
                } else if (this.foundations[1].top().selected) {
                    this.foundations[1].top().selected = false;
                    this.heldCard = null;
                    return;
                } else {
                	if (this.heldCard != null) {
                		if (this.heldCard.fanned) {
                			// drop the selection on the tableau pile
                        	Pile tempPile;
                        	int selectIndex = (tempPile = this.tableau2[this.heldCard.stackIndex]).count - 1;
                            while (selectIndex >= 0) {
                                if (tempPile.cards[selectIndex].selected) {
                                    tempPile.cards[selectIndex].selected = false;
                                }
                                --selectIndex;
                            }
                            this.heldCard = null;
                            return;
                		}
                		this.foundations[(this.activePile + this.heldCard.stackIndex - this.foundations[this.activePile].kind)].top().selected = false;
                    	this.heldCard = null;
                        return;
                	}
                    this.foundations[1].top().selected = true;
                    this.heldCard = this.foundations[1].top();
                    return;
                }
            }
            // activePile + cursorPile - foundations[activePile].kind turns a screen column into
            // a foundations index. With activePile 1 and foundations[1].kind 5, column 7 maps to
            // foundations[3].
            if (this.foundations[this.activePile + this.cursorPile - this.foundations[this.activePile].kind].count > 0 && this.foundations[this.activePile + this.cursorPile - this.foundations[this.activePile].kind].top().selected) {
            	this.foundations[this.activePile + this.cursorPile - this.foundations[this.activePile].kind].top().selected = false;
            	this.heldCard = null;
                return;
            } else if (this.heldCard != null) {
            	int tempCardId = this.heldCard.stackIndex;
            	Pile tempPile = this.tableau2[tempCardId];
            	if (this.heldCard.fanned) {
            		// move the top tableau card onto the pile under the cursor
            		if (this.foundations[this.activePile + this.cursorPile - this.foundations[this.activePile].kind].count > 0 && isOneStepApart(this.tableau2[this.heldCard.stackIndex].top(), this.foundations[this.activePile + this.cursorPile - this.foundations[this.activePile].kind].top(), false)) {
            			this.startCardMove(tempPile.top(), true);
            			tempPile.endIndex--;
            			if (tempPile.startIndex > 0 || (tempPile.startIndex == 0 && tempPile.endIndex == this.columnGap)) {
            				tempPile.startIndex--;
            				this.spreadPile(tempPile);
            			}
            			this.cursorCard--;
            			return;
            		} else {
            			int selectIndex = tempPile.count - 1;
                        while (selectIndex >= 0) {
	                        if (tempPile.cards[selectIndex].selected) {
	                            tempPile.cards[selectIndex].selected = false;
                            }
	                        --selectIndex;
                        }
                        this.heldCard = null;
                        return;
            		}
            	}
            	if (this.heldCard.stackIndex == this.foundations[1].kind) {
            		// card held from the waste pile
            		if (this.foundations[this.activePile + this.cursorPile - this.foundations[this.activePile].kind].count > 0 && isOneStepApart(this.foundations[1].top(), this.foundations[this.activePile + this.cursorPile - this.foundations[this.activePile].kind].top(), false)) {
            			this.startCardMove(this.foundations[1].top(), true);
            			this.updateVisibleWaste();
            			return;
            		}
                    this.foundations[1].top().selected = false;
                    this.heldCard = null;
            		return;
            	}
            	this.foundations[this.activePile + this.heldCard.stackIndex - this.foundations[this.activePile].kind].top().selected = false;
            	this.heldCard = null;
                return;
            } else {
            	// An empty foundation under the cursor cannot be picked up, so the press does
            	// nothing.
            	if (this.foundations[this.activePile + this.cursorPile - this.foundations[this.activePile].kind].count > 0) {
            		this.foundations[this.activePile + this.cursorPile - this.foundations[this.activePile].kind].top().selected = true;
            		this.heldCard = this.foundations[this.activePile + this.cursorPile - this.foundations[this.activePile].kind].top();
                    return;
            	}
            }
        }
    }

    /**
     * Lays out the board and deals a new game. Each tableau row is 10 pixels high.
     */
    private void initGame() {
		this.stockY = 10;
		// With stockY 10 and borderInset 0, the tableau starts at y = 20.
		this.tableauY = 2 * this.stockY + this.borderInset;
    	this.movingCards = new Card[52];
    	this.animCards = new Card[52];

		// columnGap is how many 10-pixel rows fit below the tableau. With canvasHeight 208 and
		// tableauY 20, it is (208 - 20) / 10 = 18.
		this.columnGap = (this.canvasHeight - this.tableauY) / 10;
		this.deckSize = 52;
		// Indexes 0 to 48 of the 52 cards fill the 7 × 7 tableau deal, and 49 to 51 are the last 3
		// cards.
		this.cardStart = (this.deckSize - 3);
		this.dealCount = 3;
		this.fanOffset = 0;
		this.allCards = new Card[deckSize];

		this.auxIndexOffset = 2;
		this.foundations = new Pile[5];
		// foundations[0] holds up to dealCount cards at column auxIndexOffset. Foundations 1 to 4
		// hold up to 13 cards each, at columns 5 to 8.
		this.foundations[0] = new Pile(this.dealCount, this.auxIndexOffset);
		this.activePile = 1;
		for (int p = this.activePile; p < this.foundations.length; p++) {
			this.foundations[p] = new Pile(13, p + this.auxIndexOffset + 2);
		}

		// only the seven columns starting at auxIndexOffset are in use
		for (int i = 0; i < this.tableau2.length; i++) {
    		this.tableau2[i] = new Pile();
    		if ((i < this.auxIndexOffset) || (i > (this.auxIndexOffset + 6))) {
    			// A count of -1 marks a column as unused. Every loop that walks tableau2 skips
    			// such columns.
    			this.tableau2[i].count = -1;
    		}
    	}

		this.deckOrder = new int[this.deckSize];
		for (int i = 0; i < this.deckOrder.length; ++i) {
	        // Card ids run from 1 to 52, not from 0.
	        this.deckOrder[i] = i + 1;
        }
        this.shuffleDeck();

        for (int i = 0; i < 7; ++i) {
            for (int j = 0; j < 7; ++j) {
                int idx = i * 7 + j;
                // Only the first 3 rows in columns 0 to 3 of the deal are created with place 2.
                // Every other card gets place 0.
                if (i < 3 && j < this.auxIndexOffset + 2) {
                    this.allCards[idx] = new Card(this.deckOrder[idx], 2);
                }
                else {
                    this.allCards[idx] = new Card(this.deckOrder[idx], 0);
                }
            }
        }
        for (int k = this.cardStart; k < this.deckSize; ++k) {
            this.allCards[k] = new Card(this.deckOrder[k], 0);
        }
        // The order array is only needed while the cards are built.
        this.deckOrder = null;

    	// instantiate each tableau pile
    	for (int i = 0; i < this.tableau2.length; i++) {
    		if (this.tableau2[i].count != -1) {
    			// Each used column is given room for all 52 cards, so a column never overflows.
    			this.tableau2[i] = new Pile(52, i);
    		}
    	}

    	// deal the cards onto the tableau piles, starting from the stock position
    	int t_var_1 = 0;
    	// The deal goes row by row across the 7 used columns, so card k lands in row k / 7. Every
    	// card starts at the stock position and is animated into place later.
    	for (int i = 0; i < 7; i++) {
    		for (int j = 0; j < this.tableau2.length; j++) {
    			if (this.tableau2[j].count != -1) {
		    		Card t_card = this.allCards[t_var_1];
		    		t_card.x = this.foundations[0].kind * (this.columnWidth);
		    		t_card.y = this.stockY;
		    		t_card.fanned = true;
		    		t_card.stackIndex = j;
		    		t_card.faceUp = false;
		    		this.tableau2[j].push(t_card);
		    		t_var_1++;
    			}
	    	}
    	}
    	for (int i = 0; i < this.pileCount; i++) {
    		this.tableau2[i].startIndex = 0;
    		this.tableau2[i].endIndex = this.tableau2[i].count - 1;
    	}
    	this.allCards2 = null;
    	this.dealCards();
    	// The cursor starts on the middle used column, on its top card.
    	this.cursorPile = this.auxIndexOffset + 3;
    	this.cursorRow = (this.cursorX = this.cursorPile * this.columnWidth + 7);
    	this.cursorCol = (this.cursorY = this.tableauY + this.tableau2[this.cursorPile].count * 10);
    	this.cursorCard = this.tableau2[this.cursorPile].count - 1;
    	this.hintPile = -1;
	}

	/**
	 * Sets up a 2-step flight for every dealt card that has not yet landed. The break leaves only
	 * the inner loop, so the outer loop still runs to its end.
	 */
	public final void animateDeal() {
		for (int i = 0; i < 7; i++) {
			for (int j = 0; j < this.tableau2.length; j++) {
				if (this.tableau2[j].count != -1 && !this.tableau2[j].cards[i].faceUp) {
					Card t_card = this.tableau2[j].cards[i];
					t_card.offsetX = t_card.x << 8;
				    t_card.offsetY = t_card.y << 8;
				    t_card.targetX = j * (this.columnWidth);
				    t_card.targetY = this.tableauY + (i * 10);
				    t_card.startY = 2;
				    // This uses the same 8-bit fixed point as the other moves. A 60-pixel drop
				    // gives (60 << 8) / 2 = 7680, which is 30 pixels per step.
				    t_card.prevX = ((t_card.targetX - t_card.x) << 8) / (t_card.startY);
				    t_card.prevY = ((t_card.targetY - t_card.y) << 8) / (t_card.startY);
				    t_card.hidden = true;
				    this.animCards[(this.animCount++)] = t_card;
				}
				if ((j == this.auxIndexOffset + 6) && (i == 6)) {
					// last column of the last row
					this.animating = false;
					break;
				}
			}
		}
	}

	public final void paintBoard2(Graphics graphics) {
    	for (int i = 0; i < this.tableau2.length; i++) {
    		Pile p;
    		if ((p = this.tableau2[i]).count != -1) {
    			// While any card is flying, the card under a moving top is drawn, so the pile does
    			// not look empty during the move.
    			if (this.movingCount != 0 || this.animCount != 0) {
    				if ((p.count > 1) && (p.startIndex + p.endIndex == (p.count - 1)) && !p.cards[0].hidden) {
        				p.cards[(p.count - 2)].draw(graphics, true);
        			} else {
            			this.drawBackSlot(graphics, i * (this.columnWidth), this.tableauY);
            		}
            	}
            	if (p.count == 0 || !p.cards[0].faceUp) {
    				this.drawBackSlot(graphics, i * (this.columnWidth), this.tableauY);
            	}
            	else {
            		// Face-down tops are turned and hint moves are started only when no animation
            		// is running. This keeps one move in flight at a time.
            		if ((this.animCount == 0) && (this.movingCount == 0)) {
            			if (p.count > 0 && !p.top().isInFoundation()) {
                			this.addToMoving(p.top());
                		} else {
                			if (this.hintPile == i) {
                				// send the top card of the hinted pile to its foundation
                				if (p.top().rank == 13) {
                    				this.hintPile = -1;
                    			}
                				Card t_card = p.top();
                				Pile hintPile;
                				(hintPile = this.tableau2[this.cursorPile]).pop();
                				this.foundations[this.fanOffset].push(t_card);
                				t_card.offsetX = t_card.x << 8;
                        		t_card.offsetY = t_card.y << 8;
                        		t_card.targetX = this.foundations[this.fanOffset].kind * this.columnWidth;
                        		t_card.targetY = this.stockY;
                        		this.animSteps = 4;
                        		t_card.prevX = ((t_card.targetX - t_card.x) << 8) / this.animSteps;
                        		t_card.prevY = ((t_card.targetY - t_card.y) << 8) / this.animSteps;
                        		t_card.startY = this.animSteps;
                        		t_card.stackIndex = this.foundations[this.fanOffset].kind;
                        		t_card.place = 1;
                        		t_card.fanned = false;
                        		t_card.selected = false;
                        		t_card.hidden = true;
                				this.animCards[(this.animCount++)] = t_card;

                				// move the cursor to the new top of the pile
                				this.refreshPile(this.cursorPile);
                				// A negative index means the pile is now empty. An index beyond
                				// columnGap is clamped to the last row that fits on screen.
                				this.cursorCard = (hintPile.endIndex - hintPile.startIndex);
                				if (this.cursorCard < 0) {
                					this.cursorY = this.tableauY + 10;
                				} else if (this.cursorCard < this.columnGap) {
                					this.cursorY = this.tableauY + ((this.cursorCard + 1) * 10);
                				} else {
                					this.cursorY = this.tableauY + ((this.columnGap + 1) * 10);
                				}
                				this.startMove(this.cursorPile * this.columnWidth + 7, this.cursorY);
                			}
                		}
            		}
            		if (p.count != 0) {
            			p.draw(graphics);
            		} else {
            			this.drawBackSlot(graphics, i * (this.columnWidth), this.tableauY);
            		}
            	}
            	// The markers show that cards are hidden above the window (1) or below it (0).
            	if (p.startIndex > 0 && !p.top().hidden) {
    				this.drawDiscardMarker(graphics, (i * (this.columnWidth)), this.tableauY, 1);
    			}
    			if (p.endIndex < (p.count - 1) && !p.top().hidden) {
    				this.drawDiscardMarker(graphics, (i * (this.columnWidth)), this.tableauY, 0);
    			}
    		}
    	}
    }

	/**
	 * True when higher has the same suit and exactly one rank more than lower.
	 */
	public static boolean isNextRank2(Card lower, Card higher) {
        return (lower.rank + 1 == higher.rank && lower.suit == higher.suit);
    }

	/**
	 * The key codes are the MIDP game actions: 1 is UP, 2 is LEFT, 5 is RIGHT and 6 is DOWN.
	 */
	public final void handleKey2(int gameKey) {
		switch (gameKey) {
            case 6: {
            	if (this.cursorActive) {
            		Pile stockPile = this.tableau2[this.cursorPile];
            		// At the bottom of a pile, or with no card, pressing down moves the cursor to
            		// foundations[0] when it holds cards. Otherwise it wraps back to the first
            		// face-up card of the pile.
            		if (this.cursorCard + stockPile.startIndex >= stockPile.count - 1 || this.cursorCard + stockPile.startIndex < 0) {
            			if (this.foundations[0].count > 0) {
            				this.cursorPile = this.foundations[0].kind;
            				this.cursorCard = -1;
            				this.cursorX = this.cursorPile * this.columnWidth + 7;
                			this.cursorY = this.stockY + 10;
                			this.cursorActive = false;
                			break;
            			} else if (this.tableau2[this.cursorPile].count > 0) {
            				this.cursorCard = 0;
            				stockPile.startIndex = 0;
            				if ((stockPile.count - 1) >= this.columnGap) {
            					stockPile.endIndex = this.columnGap;
            				} else {
            					stockPile.endIndex = stockPile.count - 1;
            				}
            				this.spreadPile(stockPile);
            				while (!stockPile.cards[this.cursorCard].isInFoundation()) {
                        		this.cursorCard++;
                        	}
            				this.cursorX = this.cursorPile * this.columnWidth + 7;
                			if (stockPile.count == 0) {
                				this.cursorY = this.tableauY + 10;
                			} else {
                				if (this.cursorCard + stockPile.startIndex == stockPile.count - 1) {
                					this.cursorY = this.tableauY + ((this.cursorCard + 1) * 10);
                				} else {
                					// Covered cards show only their top strip, so the cursor
                					// points 5 pixels into the row. The last card gets the full
                					// 10.
                					this.cursorY = this.tableauY + (this.cursorCard * 10) + 5;
                				}
                			}
            			}
            			break;
            		} else if (this.cursorCard == this.columnGap && ((this.cursorCard + stockPile.startIndex != stockPile.count - 1))) {
            			stockPile.startIndex++;
            			stockPile.endIndex++;
            			this.spreadPile(stockPile);
            			break;
            		} else if (((stockPile.count - 1 >= this.columnGap) && (this.cursorCard == (this.columnGap - 1))) || (stockPile.count - 1 < this.columnGap) && (this.cursorCard == (stockPile.count - 2))) {
            			this.cursorY = this.tableauY + (++this.cursorCard * 10) + 10;
            			break;
            		}

            		this.cursorY = this.tableauY + (++this.cursorCard * 10) + 5;
            		break;
            	}
            	Pile stockPile = this.tableau2[this.cursorPile];
            	this.cursorCard = 0;
        		stockPile.startIndex = 0;
        		if ((stockPile.count - 1) >= this.columnGap) {
        			stockPile.endIndex = this.columnGap;
        		} else {
        			stockPile.endIndex = stockPile.count - 1;
        		}
        		this.spreadPile(stockPile);

        		// The pre-increment skips card 0. This relies on the pile holding a face-up card
        		// at index 1 or above.
        		while (!stockPile.cards[++(this.cursorCard)].isInFoundation()) {
        		}

        		this.cursorX = this.cursorPile * this.columnWidth + 7;
        		if (stockPile.count == 0) {
        			this.cursorY = this.tableauY + 10;
        		} else {
        			if (this.cursorCard + stockPile.startIndex == stockPile.count - 1) {
        				this.cursorY = this.tableauY + ((this.cursorCard + 1) * 10);
        			} else {
        				this.cursorY = this.tableauY + (this.cursorCard * 10) + 5;
        			}
        		}
        		this.cursorActive = true;
        		break;
        	} case 2: {
        		this.moveAcrossPiles(0);
        		break;
        	} case 5: {
        		this.moveAcrossPiles(1);
        		break;
        	} case 1: {
        		if (this.cursorActive) {
        			Pile stockPile = this.tableau2[this.cursorPile];
        			// Moving up stops at the first face-down card. After that the window scrolls,
        			// and once it reaches the top the cursor leaves for foundations[0].
        			if ((this.cursorCard > 0) && stockPile.cards[this.cursorCard + stockPile.startIndex - 1].isInFoundation()) {
                        --this.cursorCard;
                        this.cursorY = this.tableauY + (this.cursorCard * 10) + 5;
                    }
        			else if (stockPile.startIndex > 0) {
                        --stockPile.startIndex;
                        --stockPile.endIndex;
                        if (!stockPile.cards[stockPile.startIndex].isInFoundation()) {
                            ++this.cursorCard;
                        }
                        if (this.cursorCard == stockPile.endIndex - stockPile.startIndex) {
                            this.cursorY = this.tableauY + (this.cursorCard * 10) + 10;
                        }
                        else {
                            this.cursorY = this.tableauY + (this.cursorCard * 10) + 5;
                        }
                        this.spreadPile(stockPile);
                    }
        			else {
        				if (this.foundations[0].count > 0) {
        					this.cursorPile = this.foundations[0].kind;
        					this.cursorCard = -1;
        					this.cursorX = this.cursorPile * this.columnWidth + 7;
        					this.cursorY = this.stockY + 10;
        					this.cursorActive = false;
        					break;
        				}
        				// move up to the last card of pile
        				if (stockPile.count > 0) {
        					// Entering a pile from above scrolls its window so that the top card
        					// is the last visible one. At most columnGap + 1 cards are shown.
        					if (stockPile.endIndex < (stockPile.count - 1)) {
        						stockPile.endIndex = (stockPile.count - 1);
        						if (stockPile.endIndex > this.columnGap) {
        							stockPile.startIndex = stockPile.endIndex - this.columnGap;
        						}
        						else {
        							stockPile.startIndex = 0;
        						}
        						this.spreadPile(stockPile);
        					}
        					this.cursorCard = (stockPile.endIndex - stockPile.startIndex);
        					this.cursorX = this.cursorPile * this.columnWidth + 7;
        					if (stockPile.count == 0) {
        						this.cursorY = this.tableauY + 10;
        					} else {
        						this.cursorY = this.tableauY + ((this.cursorCard + 1) * 10);
        					}
        				}
        			}
        			break;
        		}
        		Pile stockPile = this.tableau2[this.cursorPile];
            	if (stockPile.endIndex < (stockPile.count - 1)) {
					stockPile.endIndex = (stockPile.count - 1);
					if (stockPile.endIndex > this.columnGap) {
						stockPile.startIndex = stockPile.endIndex - this.columnGap;
					}
					else {
						stockPile.startIndex = 0;
					}
					this.spreadPile(stockPile);
				}
        		this.cursorCard = (stockPile.endIndex - stockPile.startIndex);
            	this.cursorX = this.cursorPile * this.columnWidth + 7;
				if (stockPile.count == 0) {
					this.cursorY = this.tableauY + 10;
				} else {
					this.cursorY = this.tableauY + ((this.cursorCard + 1) * 10);
				}
				this.cursorActive = true;
            	break;
            }
            default:
                break;
        }
		// Every key ends by animating the cursor to its new position, even when nothing changed.
		this.startMove(this.cursorX, this.cursorY);
    }
}
