/*
 * Round-trips a three-card pile through toBytes and fromBytes into a fresh pile, then compares
 * counts, indexes, column and every card field.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class PileTest {

    @Test
    public void pileWrittenAndReadBackHoldsTheSameCardsInOrder() {
        // The second argument becomes the pile's column, which is 3 here.
        Pile pile = new Pile(5, 3);
        for (int i = 0; i < 3; i++) {
            // Ranks 12, 26 and 40 go past a card's usual range, so the bytes must carry the rank
            // without clipping it to 1..13.
            Card card = new Card(12 + i * 14, i);
            card.x = 10 * i;
            card.y = 20 + i;
            // Each flag differs from card to card, so two fields swapped in the byte layout would
            // fail the comparison.
            card.selected = i == 0;
            card.hidden = i == 1;
            card.placed = i != 2;
            card.flipping = i == 2;
            card.inTableau = i == 1;
            card.column = 7 - i;
            card.fixedX = 99;
            pile.push(card);
        }
        pile.startIndex = 1;
        pile.endIndex = 2;

        // Column 0 here, so the column of 3 checked later can only have come from the bytes.
        Pile read = new Pile(5, 0);
        read.fromBytes(pile.toBytes());

        assertEquals(3, read.count);
        assertEquals(1, read.startIndex);
        assertEquals(2, read.endIndex);
        assertEquals(3, read.column);
        for (int i = 0; i < 3; i++) {
            Card a = pile.cards[i];
            Card b = read.cards[i];
            assertEquals(a.rank, b.rank);
            assertEquals(a.suit, b.suit);
            assertEquals(a.face, b.face);
            assertEquals(a.x, b.x);
            assertEquals(a.y, b.y);
            assertEquals(a.selected, b.selected);
            assertEquals(a.hidden, b.hidden);
            assertEquals(a.placed, b.placed);
            assertEquals(a.flipping, b.flipping);
            assertEquals(a.inTableau, b.inTableau);
            assertEquals(a.column, b.column);
            // fixedX is not part of the byte form and reads back as 0, not 99.
            assertEquals(0, b.fixedX);
        }
    }
}
