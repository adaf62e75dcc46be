package temp;

import com.nokia.mid.ui.FullCanvas;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import unnamed.Card;
import unnamed.Pile;

public abstract class SolitaireCanvas extends FullCanvas implements Runnable{
	//class member vars 
	// decl. for track record store
	protected static String recordStoreName = "RS_SOL_8x1";
	RecordStore recordStore;
	// decl. for game variant, also selects the saved record
	protected int stackCount = 8;

	protected int scrollOffset = 0;
	protected int skipLabel, selectLabel, backLabel, menuLabel, textNextLabel, 
					textEndLabel, confirmLabel, leftSoftkey = -1, rightSoftkey = -1;
	public int pileCount = 10;
	protected boolean paused = false;
	protected int dragX = 0, currentPage = 0;
	protected int dragStart = 0;
	protected int countC = 0, baseY = 47;
	protected int[] rankCodes = new int[] {13, 14, 15, 16, 17, 18};
	// decl. for animation clip
	protected int[] cardAnimFrames = new int[] {20, 21, 22};
	public Image[] images;
	// decl. for card sheet
	public Image cardSheet;
	public int[][] cardFrames;
	 // decl. for shuffle cards array
	private int[] deckOrder;
	// tableau pile to return to when leaving the stock
	private int dropY;
	private Card[] allCards, allCards2;
	protected Pile[] foundations;
	protected Card heldCard;
	// decl. for a tableau piles
	protected Pile[] tableau2;
	// decl. for visible waste cards array
	protected Card[] cellCards;
	// decl. for no. cards to deal, cards dealt, cards shown and total cards
	protected int dealCount, movedCount, drawCount, deckSize;
	// decl. for beginning card index
	private int cardStart;
	protected int columnWidth, stockY, tableauY, activePile, cursorPile;
	protected int cursorCard;
	protected int cursorX, cursorY;
	protected boolean cursorActive, animating;
	private int animSteps;
	public int moveDistance;
	protected int columnGap;
	// decl. for array of impacted on cards 
	public Card[] movingCards, animCards;
	// decl. counts of moving & animation cards
	public int movingCount, animCount;
	// decl. for if cards have been dealt out
	public boolean dealtOut;
	public int maxDistance, cursorRow, cursorCol, movesMade;
	
	public final void drawCardStack(Graphics gc, int card, int num, int index, boolean grip) {
	
		// switch based on the variant
		switch (stackCount) {
			case 4:
				// if card less than or equal to 0
				if (card <= 0) {
					// empty slot
					drawBackSlot(gc, num, index);
					return;
				}
				// card itself
				drawMessageBox(gc, cardSheet,
				cardFrames[0],
				num, index);
				// more than one card: draw a second one
				// slightly above
				if (grip && card > 1) {
					drawMessageBox(gc, cardSheet,
					cardFrames[0],
					num, (index - 2));
				}
				break;
			default:
				if (card <= 0) {
					if (dealtOut && animCount == 0) {
						// empty slot
						drawBackSlot(gc, num, index);
						return;
					}
				}
				// card itself
				drawMessageBox(gc, cardSheet,
				cardFrames[0],
				num, index);
				// more than one card: draw a second one
				// slightly above
				if (grip && card > 1) {
					drawMessageBox(gc, cardSheet,
					cardFrames[0],
					num, (index - 2));
				}
				break;
		} // end of switch
	} // end of method

	
	public final void drawCursor(Graphics gc){
		Card card = null;
		//using foundations
		if(cursorActive==false){
			for(int i=0;i<foundations.length;i++){
				Pile pile = foundations[i];
				if(cursorPile==pile.kind && pile.count>0){ 
					card = pile.top();
					break;
				}
			}
		}
		//using tableau if highlighted
		else {
			Pile pile = tableau2[cursorPile];
			if(pile.count>0 && cursorCard>=0) card = pile.cards[cursorCard];
		}
		//see if shading required
		if(card==null || card.selected==false) drawMessageBox(gc, images[8], getStockBounds(false), cursorRow, cursorCol);
		else drawMessageBox(gc, images[8], getStockBounds(true), cursorRow, cursorCol);
	}
	
	  private void shuffleDeck() {
	    // randomize deck		
		// instantiate random no.
	    Random random = new Random();
	    // no. of shuffle passes
	    final int shuffleCount = 3;
	    // shuffle randomly
	    for (int pass = 0; pass < shuffleCount; pass++) {
	    // foreach card
		  for (int i = 0; i < deckSize; i++) {
		    // position to swap from
		    int j = Math.abs(random.nextInt() % (deckOrder.length - i));
		    // swap		
			int temp = deckOrder[j];
			// Fisher-Yates step: index j is drawn from the still-unshuffled prefix of deckOrder
			// and swapped with the last unshuffled slot, counting down from the end. Math.abs is
			// taken after the remainder, so j stays in 0..(length - i - 1) even when nextInt is
			// negative. Each pass runs only deckSize swaps, so with deckSize below 52 only the
			// tail of deckOrder is shuffled, while createDeck reads the head.
			deckOrder[j] = deckOrder[(deckOrder.length - 1) - i];
		        deckOrder[(deckOrder.length - 1) - i] = temp;
		   } // end card
		} // end pass
	  } //end method

	  // sets original deck order
	  private void copyDeck() {
		// foreach card
		for (int i = 0; i < allCards2.length; i++) {
			// set cards
			allCards2[i] = allCards[i];
		}
	  } // end method
	/**
	 * Method to deal the cards
	 */
	private void dealCards() {
		// foreach card
		for (int i = cardStart; i < (cardStart + dealCount); i++) {
			// deal
			Card scard = allCards[i];
			// not on the tableau
			scard.fanned = false;
			// not dealt yet
			scard.faceUp = false;
			// set position
			scard.stackIndex = foundations[0].kind;
			// x
			scard.x = (foundations[0].kind * columnWidth);
			// y
			scard.y =  stockY;
			// Cards are added to foundations[0], which acts as the stock, in allCards order
			// starting at cardStart. allCards is set to null right after this loop, so dealCards
			// can run only once per deck.
			foundations[0].push(scard);
		}
		// set dealt to stock length
		movedCount = dealCount;
		// release the deck array
		allCards = null;
	} //end method

	// creates a deck of cards
	private void createDeck() {
		// 52 card cards
	    deckOrder = new int[52];
	    // foreach card
		for (int i = 0; i < deckOrder.length; i++) {
			// set values
			deckOrder[i] = i + 1;
		}
	    // shuffle
		shuffleDeck();
		// foreach card i
		for (int i = 0; i < deckSize; i++) {
			// create card
		    allCards[i] = new Card(deckOrder[i], 0);
	   } // end foreach
		// release the order array
		deckOrder = null;
	}

	/**
	 * Method to spread a pile out its correct position
	 * @param pile
	 */
	 private void spreadPile(Pile pile) {
		 //above visible cards
		 for (int i = pile.startIndex; i >= 0; i--) {
			 //not moving
			 if ((pile.cards[i].hidden) == false) {
				 //position i
				 pile.cards[i].y = tableauY - ((pile.startIndex - i) * 10);
			 }
		 }
		 //below visible cards
		 for (int j = pile.startIndex + 1; j < pile.count; j++) {
			 //not moving
			 if ((pile.cards[j].hidden) == false) {
				 //position j
				 pile.cards[j].y = tableauY + ((j - pile.startIndex) * 10);
			 }
		 }
	 }
	 
	/**
	 * Method to add a card to the animation array to be flipped
	 * @param card
	 */
	 public final void addToMoving(Card card) {
		card.startY = 8;
	    card.startX = 0;
	    card.place =  1;
	    card.selected = false;
	    card.hidden = true;
	    card.dragging = true;
	    animCards[animCount++] = card;
	 }
	 
	 /**
		 * Method to drop cards from the stock to waste
		 * @param next
		 */
	 public final void dropCards(int next) {
		 	
			//drop selected card
			if(dealCount>0 && heldCard!=null){
				//held card came from the tableau
				if(heldCard.fanned){
					Pile pile = tableau2[heldCard.stackIndex];
					for(int i=pile.count-1;i>=0;i--){
						if(pile.cards[i].selected){
							pile.cards[i].selected = false;
							heldCard = null;
							break;
						}
					}
				}
				//held card is the top of the waste
				else if(foundations[1].count>0 && heldCard.stackIndex == foundations[1].kind){
					foundations[1].top().selected = false;
				}
				//held card is on another pile
				else {
					// The waste-like piles sit at consecutive slots of foundations. The slot is
					// found by offsetting activePile by the gap between the card's pileIndex and
					// the index of the pile at activePile. For example, activePile 2 with index 9
					// and a card pileIndex of 10 gives slot 3.
					int index = activePile + (heldCard.stackIndex - foundations[activePile].kind);
					foundations[index].top().selected = false;
				}
				heldCard = null;
			}

			Card card = null;
			Card card2 = null;
			// stock still has cards
			if (movedCount > 0) {
				Pile waste = foundations[1];
				// top waste card is fanned one step
				if(waste.count>0 && waste.top().x == (waste.kind * columnWidth) + 10){
					// set first card
					card = waste.top();
				}
				// top waste card is fanned two steps
				else if(waste.count>0 && waste.top().x == (waste.kind * columnWidth) + 20){
					// set second card
					card = waste.cards[waste.count - 2];
					// set card 2
					card2 = waste.top();
					// fixed-point position
					card2.offsetX = card2.x << 8;
				    // Positions are held as 8-bit fixed point, so value << 8 is pixels times 256.
				    // Deltas are worked out in the same scale so that a division by stepCount
				    // keeps its fractional part. For example, -20 px over 4 steps gives (-20 << 8)
				    // / 4 = -1280, which is -5 px per step.
				    card2.offsetY = card2.y << 8;
				    // adjust distance
				    if(movedCount!=1) card2.targetX = card2.x - 20;
				    else card2.targetX = card2.x - 10;
				    // set animation length
				    card2.startY = 4;
				    // set no. pixels to move
				    card2.prevX = ((card2.targetX - card2.x) << 8) / card2.startY;
				    card2.prevY = ((card2.targetY - card2.y) << 8) / card2.startY;
				    // set current
				    card2.startX = 0;
				    // set animation
				    card2.hidden = true;
				}
				//see if top card has been moved
				if(card!=null){
					// fixed-point position
					card.offsetX = card.x << 8;
				    card.offsetY = card.y << 8;
					// set x
				    card.targetX = card.x - 10;
				    // set animation length
				    card.startY = 4;
				    // set no. pixels to move
				    card.prevX = ((card.targetX - card.x) << 8) / card.startY;
				    card.prevY = ((card.targetY - card.y) << 8) / card.startY;
				    // set animation
				    card.hidden = true;
				    // set current
				    card.startX = 0;
				    // add
				    movingCards[movingCount++] = card;
				    if(card2!=null) movingCards[movingCount++] = card2;
				}
				// fan position of the first new card
				int count = 0;
				// count is the fan slot of the first card turned over. It is chosen so that the
				// cards fill the three 10 px fan offsets right after the cards already showing.
				if(movedCount==2 && dealCount>2) count = 1;
				else if(movedCount==1 && dealCount>1) count =2;
				//move remaining cards in stock to waste
				while (movedCount > 0) {
					// Cards are taken from the top of the stock by pre-decrementing movedCount.
					// State 0 marks them as turned for the card's own rendering.
					foundations[0].cards[--movedCount].place = 0;
					Card card3 = foundations[0].cards[movedCount];
					// add to foundation waste
					foundations[1].push(card3);
					// fixed-point position
					card3.offsetX = card3.x << 8;
				    card3.offsetY = card3.y << 8;
				    card3.targetX = (foundations[1].kind * columnWidth) + (count * 10);
				    card3.targetY = stockY;
				    // set animation length
				    animSteps = 4;
				    // set no. pixels to move
				    card3.prevX = ((card3.targetX - card3.x) << 8) / animSteps;
				    card3.prevY = ((card3.targetY - card3.y) << 8) / animSteps;
				    // set current
					card3.startX = 0;
				    // set max.
				    card3.startY = animSteps;
				    card3.stackIndex = foundations[1].kind;
				    // not selected, not on the tableau, not dealt
				    card3.selected = card3.fanned = card3.faceUp = false;
				    // set dealing
				    card3.hidden = true;
				    // add to animation list
				    animCards[animCount++] = card3;
				    next--;
				    count++;
				    // A null entry is pushed into movingCards once the stock is empty. Code that
				    // reads movingCards has to allow for null entries.
				    if(movedCount==0) movingCards[movingCount++] = null;
				    // stop
					if(next==0) break;
				}
			}
			//all cards dealt already
			else {
				//reverse move
				for(int i=dealCount-1;i>=0;i--){
					// The stock is refilled from the first dealCount waste slots, from the highest
					// down. Each card's state is -1 and it moves back in 2 steps.
					Card card3 = foundations[1].cards[i];
					movedCount++;
					//remove from waste
					foundations[1].remove(card3);
					// fixed-point position
					card3.offsetX = card3.x << 8;
				    card3.offsetY = card3.y << 8;
				    card3.targetX = (foundations[0].kind * columnWidth);
				    moveDistance = Math.abs(card3.targetX - card3.x) + Math.abs(card3.targetY - card3.y);
				    // set animation length
				    animSteps = 2;
				    // set no. pixels to move
				    card3.prevX = ((card3.targetX - card3.x) << 8) / animSteps;
				    card3.prevY = ((card3.targetY - card3.y) << 8) / animSteps;
				    // set current
					card3.startX = 0;
				    // set max.
				    card3.startY = animSteps;
				    card3.stackIndex = foundations[0].kind;
				    card3.place = -1;
				    // set dealing
				    card3.hidden = true;
				    // add to animation list
				    animCards[animCount++] = card3;
				    dealtOut = false;
				}
				// The waste is replaced with a fresh empty pile of capacity dealCount at the same
				// index. This leaves any cards not covered by the loop above out of both piles.
				foundations[1] = new Pile(dealCount, foundations[1].kind);
			}
		 	// set moves
			movesMade++;
	 } //end method

	 /**
		 * Method to move a sequence of cards
		 */
	 public final void moveSequence() {
		// number of cards moved
		int count = 0;
		// source pile index
		int last = heldCard.stackIndex;
	    // 1 if the destination pile was empty
	    int wasEmpty = 0;
	    // destination
	    Pile ws =  tableau2[cursorPile];
	    // source
	    Pile stp =  tableau2[last];
	    // distance is the number of cards past lastVisible. It feeds the target height of the
	    // moved cards, so they land just below the current window.
	    int distance = ws.count - ws.endIndex;
		if(ws.count==0) wasEmpty = 1;
		int depth = 1;
		int stack = 0;
	    // foreach card
		for (int i = 0; i < stp.count; i++) {
				 // selected?
				 if(stp.cards[i].selected){
					++depth;
					++stack;
					// get card
					Card card = stp.cards[i];
					// physically move
					ws.push(card);
					// fixed-point position
					card.offsetX = card.x << 8;
					card.offsetY = card.y << 8;
					card.targetX = (cursorPile * columnWidth);
					if(wasEmpty!=0) card.targetY = tableauY + (ws.count-1)*10;
					else {
						// depth grows by one for each selected card, so ws.count-depth always
						// points to the card that was on top of the destination before this move.
						// Each new card is placed relative to that card's current y.
						card.targetY = ws.cards[ws.count-depth].y + ((depth - distance) * 10);
						//below the visible area
						if(card.targetY > tableauY+columnGap*10){
							//shuffle up the moved cards
							for(int j=stack;j>0;j--) ws.cards[ws.count-j].targetY -= 10;
							++distance;
						}
					}
					count++;
			 }
		} //end count
		
		//too many cards for an empty pile: shift them all up
		if(wasEmpty==1 && count>columnGap){
			// A run longer than columnGap put on an empty pile is raised as one block. This keeps
			// only columnGap+1 rows below tableauY.
			for(int j=ws.count-count;j<ws.count;j++) ws.cards[j].targetY -= (count-columnGap-1)*10;
		}
		startMove((cursorPile * columnWidth)+7, tableauY+(ws.count*10));
		// foreach card to move i
		for (int i = count; i > 0; i--) {
				// get card
				Card card = stp.cards[stp.count - i];
				 //only animate if it ends inside the tableau
				if(card.targetY>=tableauY){
					animSteps = 6;
					// set no. pixels to move
					card.prevX = ((card.targetX - card.x) << 8) / animSteps;
					card.prevY = ((card.targetY - card.y) << 8) / animSteps;
					// set max.
					card.startY = animSteps;
					card.stackIndex = cursorPile;
					card.selected = false;
					// set animation
					card.hidden = true;
					movingCards[movingCount++] = card;
				}
				//place directly
				else {
				    card.selected = false;
				    card.stackIndex = cursorPile;
					card.y = card.targetY;
					card.x = card.targetX;
				}
				// remove
				stp.remove(card);
				
		 } //end count
		refreshPile(last);
		refreshPile(cursorPile);
		// cursorCard is an offset inside the visible window, not an index into the pile.
		cursorCard = ws.endIndex - ws.startIndex;
		heldCard = null;
		// update moves
		movesMade++;
	 }
	 
	 //place card 1 only
	 private void placeCard(Card card) {
		// 1 if the destination pile was empty
		int wasEmpty = 0;
		Pile ws =  tableau2[cursorPile];
		int distance = ws.count - ws.endIndex;
		if (ws.count == 0)
			wasEmpty = 1;
				// add to the pile
				ws.push(card);
				
				ws.endIndex = ws.count - 1;
				//windowing
				if(ws.endIndex - columnGap>0) ws.startIndex = ws.endIndex - columnGap;
				else ws.startIndex = 0;
					//remove from the pile it came from
					if(stackCount==0){
						 //if in waste
						 if(card.stackIndex==foundations[1].kind){
							foundations[0].remove(card);
							foundations[1].remove(card);
							// A card taken from the waste is also taken out of the stock array,
							// and dealCount falls by one. The later stock recycling then moves one
							// card fewer.
							--dealCount;
						 }
						 else foundations[activePile + (card.stackIndex - foundations[activePile].kind)].remove(card);
					}
					else {
						for(int i=1;i<foundations.length;i++){
							if(card.stackIndex==foundations[i].kind){
								foundations[i].remove(card);
								// Piles below activePile share their cards with the stock, so the
								// card is taken out of foundations[0] as well.
								if(i<activePile) foundations[0].remove(card);
							}
						} //end foundations
					}
				// fixed-point position
				card.offsetX = card.x << 8;
				card.offsetY = card.y << 8;
				card.targetX = (cursorPile * columnWidth);
				if(wasEmpty!=0) card.targetY = tableauY + (ws.count-1)*10;
				else {
					card.targetY = ws.cards[ws.count-2].y + ((2 - distance) * 10);
					//below the visible area
					if(card.targetY > tableauY+columnGap*10){
						ws.cards[ws.count-1].targetY -= 10;
					}
				}
		
			// set animation length based on distance to move
			moveDistance = Math.abs(card.targetX - card.x) + Math.abs(card.targetY - card.y);
			// The number of animation steps scales with the Manhattan distance in four bands of
			// maxDistance. This gives 12 steps for over 3/4 of maxDistance and down to 6 steps for
			// a quarter or less.
			if(moveDistance>3*maxDistance/4) animSteps = 12;
			else if(moveDistance>maxDistance/2) animSteps = 10;
			else if(moveDistance>maxDistance/4) animSteps = 8;
			else animSteps = 6;
			// set no. pixels to move
			card.prevX = ((card.targetX - card.x) << 8) / animSteps;
			card.prevY = ((card.targetY - card.y) << 8) / animSteps;
			// set max.
			card.startY = animSteps;
			card.place = 1;
			card.fanned = true;
			card.selected = false;
			card.stackIndex = cursorPile;
			// set animation
			card.hidden = true;
			// add to move
			movingCards[movingCount++] = card;
			heldCard = null;
		// update moves
		movesMade++;
	 } //end method

	 
	 public final void refreshPile(int index){
		Pile ws =  tableau2[index];
		ws.endIndex = ws.count - 1;
		// An empty pile has firstVisible -1, so the spread loop and the hidden-card markers do
		// nothing.
		if(ws.count==0) ws.startIndex = -1;
		//windowing
		else if(ws.endIndex - columnGap>0) ws.startIndex = ws.endIndex - columnGap;
		else ws.startIndex = 0;
		//spread card out
		spreadPile(ws);
	 }
	 
		// updates the visible waste cards
		private void updateVisibleWaste() {
			
			//track last card position
			int pos =0;
			// foreach cardshowing i
			for (int i = 0; i < drawCount; i++) {
				Pile waste = foundations[1];
				// Shows the last drawCount waste cards, fanned 10 px apart. Slots before the start
				// of a short waste are set to null.
				if(waste.count-drawCount+i>=0){
					cellCards[i] = waste.cards[waste.count - drawCount + i];
					// fan cards 10 pixels apart
					cellCards[i].x = (waste.kind*columnWidth)+(pos*(10));
					pos++;
				}
				else cellCards[i] = null;
			} //end foundations
		} //end method

    /**
     * Method to check if a card is one step from another
     * @param card
     * @param card2
     * @param color true for alternating colours, false for same suit
     * @return boolean
     */
   private static boolean isOneStepApart(Card card, Card card2, boolean color) {
		//other colour, one rank lower
		if(color){
			// Alternating colour: card2 must be exactly one rank above card and must not be an
			// ace.
			if(card.isSameColor(card2) == false && card2.rank!=1 && card.rank+1 == card2.rank) return true;
			else return false;
		}
		//same suit, one rank higher
		if(card.suit == card2.suit && card.rank == card2.rank+1){
			return true;
		}
		else return false;
	}
	// method to determine if card is top of a run
	public final void updateRunStart(int index){
		Pile pile = tableau2[index];
		int cardRunTopIndex;
		// walk down while each card is of the other colour and one rank lower than the card beneath
		for (cardRunTopIndex = pile.count - 1; cardRunTopIndex > 0 && !pile.cards[cardRunTopIndex].isSameColor(pile.cards[cardRunTopIndex-1]) && pile.cards[cardRunTopIndex].rank + 1 == pile.cards[cardRunTopIndex-1].rank; cardRunTopIndex--) {}
		  // if found
		  if (cardRunTopIndex >= 0) {
		  		// set index as run top.
		  		pile.selectedCard = pile.cards[cardRunTopIndex];
		  		return;
		  } //end if found
		  pile.selectedCard = null;
	} //method end
	
	public final boolean hasSavedGame() {
			try {
				recordStore = RecordStore.openRecordStore(
						recordStoreName, true);
				try {
					byte[] trackRecArray = recordStore
							.getRecord(stackCount + 2);
					// saved data present
					if (trackRecArray.length > 1) {
						// return true
						return true;
					} // end if saved
				} finally {
					// close record store
					recordStore.closeRecordStore();
				}
			} // end try
			catch (Exception e) {
				// print out error
				e.printStackTrace();
			} // end catch exception
			// return no
			return false;
		} //end is game

		// animates the first five rows of the tableau into place
		public final void layoutFoundations(){
			int y = 0;
			// foreach row
			for (y = 0; y < 5; y++) {
				// foreach pile
			  for (int index = 0; index < tableau2.length; index++) {
			      // if pile in use
				  if (tableau2[index].count != -1) {
					 // This assumes every pile in use holds at least 5 cards. A shorter pile fails
					 // on the array read.
					 if(tableau2[index].cards[y].faceUp == false){
					      // fixed-point position
					      tableau2[index].cards[y].offsetX = tableau2[index].cards[y].x << 8;
					      tableau2[index].cards[y].offsetY = tableau2[index].cards[y].y << 8;
						  // set x
						  tableau2[index].cards[y].targetX = index * columnWidth;
						  // set y
						  tableau2[index].cards[y].targetY = tableauY + y * 10;
					      // set max.
						  tableau2[index].cards[y].startY = 2;
					      // set pixels length
					      tableau2[index].cards[y].prevX = ((tableau2[index].cards[y].targetX - tableau2[index].cards[y].x) << 8) / tableau2[index]
													.cards[y].startY;
					      // set pixels height
					      tableau2[index].cards[y].prevY = ((tableau2[index].cards[y].targetY - tableau2[index].cards[y].y) << 8) / tableau2[index]
													.cards[y].startY;
					      // set animation
						  tableau2[index].cards[y].hidden = true;					  
						  // add to animation list
					      animCards[animCount++] = tableau2[index].cards[y];
					  }
				  } //non empty
				// reached end
				  if (index == tableau2.length - 1 && y == 4) animating = false;
			   }
			}
 		}
		 public final void drawPiles(Graphics gc) {
	      for (int i = 0; i < pileCount; i++) {
	    			      Pile pile = tableau2[i];
	    			// A size of -1 marks a pile that is not in use. Piles whose first card is not
	    			// dealt yet are drawn as empty slots.
	    			if (pile.count != 0 && (pile.count == -1 ||
	    					pile.cards[0].faceUp)) {
	    				if(pile.count>0) pile.draw(gc);
	   			}
	   		else drawBackSlot(gc, i * columnWidth, tableauY);
		  }
	  }

	/**
	 * Method to check 2 cards are next to each other
	 * @param m
	 * @param n
	 * @return boolean
	 */
	public static boolean isNextRank(Card m, Card n) {
	    // ace on 2 or king on queen
	    if ((n.rank==1&&m.rank==2)||(n.rank==13&&m.rank==12)||
	    // one rank apart
	    (m.rank == n.rank + 1||m.rank == n.rank - 1)) return true;
	    return false;
	  }
	
	/**
	 * Method to move the user's card selection
	 * @param dir
	 */
	public final void moveCursor(int dir){
		
		if(dir==LEFT){
			if(cursorActive) {
				cursorPile = (cursorPile + pileCount - 1) % pileCount;
				// This skips empty piles. It would loop forever if every tableau pile were empty.
				while (tableau2[cursorPile].count <= 0) {
					// decrement
					cursorPile = (cursorPile + pileCount - 1) % pileCount;
				}
				cursorCard = tableau2[cursorPile].count-1;
				cursorX = (cursorPile * columnWidth)+7;
				cursorY = tableauY+(tableau2[cursorPile].count*10);
			}
		}
		//right
		else if(dir==RIGHT){
			if(cursorActive){
				cursorPile = (cursorPile + 1) % pileCount;
				while (tableau2[cursorPile].count <= 0) {
					// increment
					cursorPile = (cursorPile + 1) % pileCount;
				}
				cursorCard = tableau2[cursorPile].count-1;
				cursorX = (cursorPile * columnWidth)+7;
				cursorY = tableauY+(tableau2[cursorPile].count*10);
			}
		}
		else if(dir==UP){
			if(cursorActive){
				// dropY keeps the tableau pile the cursor came from, so that moving down or up
				// from the stock returns to it.
				dropY = cursorPile;
				cursorPile = foundations[0].kind;
				cursorX = (foundations[0].kind * columnWidth)+7;
				cursorY = stockY+4;
				cursorActive = false;
				cursorCard = -1;
			}
			//stock
			else {
				cursorPile = dropY;
				while (tableau2[cursorPile].count <= 0) {
					// increment
					cursorPile = (cursorPile + 1) % pileCount;
				}
				cursorCard = tableau2[cursorPile].count-1;
				cursorX = (cursorPile * columnWidth)+7;
				cursorY = tableauY+(tableau2[cursorPile].count*10);
				cursorActive = true;
			}
			
		}
		else if(dir==DOWN){
			if(cursorActive==false){
				cursorPile = dropY;
				while (tableau2[cursorPile].count <= 0) {
					// increment
					cursorPile = (cursorPile + 1) % pileCount;
				}
				cursorCard = tableau2[cursorPile].count-1;
				cursorX = (cursorPile * columnWidth)+7;
				cursorY = tableauY+(tableau2[cursorPile].count*10);
				cursorActive = true;
			}
			else {
				dropY = cursorPile;
				cursorPile =  foundations[0].kind;
				// The DOWN path places the cursor 2 px further right than UP does.
				cursorX = (cursorPile * columnWidth)+2+7;
				cursorY = stockY+4;
				cursorActive = false;
				cursorCard = -1;
			}
		}
		//highlight move to
		startMove(cursorX, cursorY);
	}

	/**
	 * Method laying down all columns
	 */

	public final void layoutTableau() {
		int y = 0;
		// foreach row
		for (y = 0; y < 7; y++) {
			// foreach pile
			  for (int index = 0; index < tableau2.length; index++) {
				  Pile pile = tableau2[index];
			      // if pile in use
				  if (pile.count!=-1) {
					  //card exists and is not dealt yet
					 if(y<pile.count && pile.cards[y].faceUp==false){
					      // fixed-point position
						 pile.cards[y].offsetX = pile.cards[y].x << 8;
						  pile.cards[y].offsetY = pile.cards[y].y << 8;
						  // set x
						  pile.cards[y].targetX = index * columnWidth;
						  // set y
						  pile.cards[y].targetY = tableauY + y * 10;
					      // set max.
						  pile.cards[y].startY = 2;
					      // set pixels length
					      pile.cards[y].prevX = ((pile.cards[y].targetX - pile.cards[y].x) << 8) /pile.cards[y].startY;
					      // set pixels height
					      pile.cards[y].prevY = ((pile.cards[y].targetY - pile.cards[y].y) << 8) / pile.cards[y].startY;
					      // set animation
						  pile.cards[y].hidden = true;					  
						  // add to animation list
					      animCards[animCount++] = pile.cards[y];
					  }
				  } //non empty
				//reached end
				  if (index == tableau2.length - 1 && y==6) animating = false;
			   }
			}
    	}
    	 //draw all tableau columns cards & backs
	 public final void drawTableau(Graphics gc) {
	      // foreach column
	      for (int i= 0; i<pileCount; i++) {
		  Pile pile = tableau2[i];
	     // if pile in use
		  if (pile.count != -1) {
	    			if(animCount!=0 || movingCount!=0){
				// card under the top one
				if (pile.count > 1 && pile.startIndex+pile.endIndex==pile.count-1 &&
				// if not moving
				pile.cards[0].hidden == false) {
				    // draw the card still showing
					pile.cards[pile.count-2].draw(gc, true);
				}
				// draw empty pile;
				else 
					drawBackSlot(gc, (i * columnWidth), tableauY);
	    			}
				if (pile.count!=0 && pile.cards[0].faceUp) {
				// face-up ace on top moves off when nothing else moves
				if (movingCount==0 && animCount==0 &&
				    (pile.top().rank==1 && pile.top().isInFoundation())){
				  // start animation
					startCardMove(pile.top(), true);
					if(pile.endIndex<pile.count - 1) refreshPile(i);
					//shift down window end if any cards above
					if (pile.endIndex>0) pile.endIndex--;
					if(pile.startIndex>0){
						//shift window up
						pile.startIndex--;
						spreadPile(pile);						
					}
					else if(i==cursorPile && pile.startIndex==0){
						cursorCard--;  
					}
					if(i==cursorPile){
						if(pile.count==0) cursorY = tableauY + 10;
						else cursorY = tableauY + ((cursorCard+1)*10);
						startMove(cursorX, cursorY);
					}
				}
				else {
					//flip a face-down top card
				 	if(animCount==0 && movingCount==0 && pile.count>0 && pile.top().isInFoundation()==false) addToMoving(pile.top());
					// draw the cards
					pile.drawRange(gc);
				} 
			}
			else
			    drawBackSlot(gc, (i * columnWidth), tableauY);
			// cards hidden above the window
			if (pile.startIndex>0)
			    drawDiscardMarker(gc,
					      (i* columnWidth),
					      tableauY, 1);
			// cards hidden below the window
			if (pile.endIndex<pile.count - 1)
			    drawDiscardMarker(gc,
					      (i * columnWidth),
					      tableauY, 0);
		    		}
		} // end draw
	} //end tableau

	 public final void drawWaste(Graphics gc){
		 Pile waste = foundations[1];
		 for(int i=0;i<drawCount;i++){
			 	// Slots are offset back by animCount, so cards still flying into the waste are not
			 	// drawn twice.
			 	if(waste.count - cellCards.length + i - animCount>=0){
			 		cellCards[i] = waste.cards[waste.count - cellCards.length + i - animCount];
			 	}
			 	else cellCards[i] = null;
		 	}
				// an ace on top of the waste moves off
				if(waste.count!=0 && movingCount==0 && animCount==0 && drawCount>0 && waste.top().rank==1){
					startCardMove(waste.top(), true);
					//update waste
					updateVisibleWaste();
					//reposition cursor
					if(cursorActive==false && cursorPile==waste.kind){
						if(waste.count == 0){	
							cursorPile=foundations[0].kind;
							cursorX = (cursorPile * columnWidth)+7;
							startMove(cursorX, cursorY);
						}
						else if(waste.count<3){
							// The cursor follows the fanned top card, 6 px per card when fewer
							// than 3 cards are left.
							cursorX = (cursorPile * columnWidth)+(waste.count*6)+2;
							startMove(cursorX, cursorY);
						}
						else{
							cursorX = (cursorPile * columnWidth)+18+7;
							startMove(cursorX, cursorY);
						}
					}
				}
				else {
					//nothing showing
					if(waste.count==0)drawBackSlot(gc, waste.kind * columnWidth, stockY);
					else {
						// draw the visible waste cards
						for (int i = 0; i < cellCards.length; i++) {
							// if card exists
							Card card = cellCards[i];
							if(card!=null && card.isInFoundation()){
								if(card==waste.top()) card.draw(gc, true);
								else card.draw(gc, false);
							}
						} //end foundations
					}
				} //end else
	 }
}
