package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;

import temp.SolitaireTHQ;

/**
 * Pile Object - Contains the data information for a pile:
 * Starting index (in a stack)
 * Ending index (in a stack)
 * How many cards are in the stack
 *
 */
public final class Pile {
    
    /**
     * Contains an array of references to cards
     */
    public Card[] cards;
    
    /**
     * Number of cards in the pile
     */
    public int count = 0;
    
    /**
     * The board column the pile stands in
     */
    public int column;
    
    /**
     * The starting index of the drawn range
     */
    public int startIndex;
    
    /**
     * The ending index of the drawn range
     */
    public int endIndex;

    /**
     * The selected card
     */
    public Card selectedCard;
    
    /**
     * Empty constructor
     */
    public Pile() { }
    
    /**
     * Constructor
     * @param num number of cards the pile will hold
     * @param column the board column the pile stands in
     */
    public Pile(int num, int column) {
        //init the card array
        this.cards = new Card[num];
        // Capacity is fixed at num. count is both the number of cards and the next free slot, and
        // push does not check the bound.
        this.column = column;
    }
    
    public final void draw(Graphics g) {
        // Needs at least one card, since top() reads cards[count - 1]. A top card in the tableau
        // draws the whole pile; otherwise only the top card is drawn.
        if (this.top().inTableau) {
            for (int i = 0; i < this.count; i++) {
                if (this.count != -1) {
                    if (this.cards[i].isFaceUp()) {
                        this.cards[i].draw(g, true);
                    }
                    else if (this.cards[i].placed) {
                        SolitaireTHQ.instance.game.drawCardBack(g, this.cards[i].x, this.cards[i].y);
                    }
                }
                else { this.count = -1; }
            }
        }
        else {
            this.top().draw(g, true);
        }
    }
    
    public final void drawRange(Graphics g) {
        // The range is inclusive at both ends and must stay inside the array; hidden cards are
        // skipped.
        for (int i = this.startIndex; i <= this.endIndex; i++) {
            if (this.count != -1 && !this.cards[i].hidden) {
                if (this.cards[i].isFaceUp()) {
                    this.cards[i].draw(g, true);
                }
                else if (this.cards[i].placed) {
                    SolitaireTHQ.instance.game.drawCardBack(g, this.cards[i].x, this.cards[i].y);
                }
            }
        }
    }
    
    public final void push(Card c) {
        this.cards[this.count++] = c;
    }
    
    public final void pop() {
        // The removed card's face becomes -1, but its array slot is not cleared.
        this.top().face = -1;
        this.count--;
    }
    
    /**
     * Expects c among the first count cards. Later cards shift down by one, so order is kept.
     * Unlike pop, c's face is left unchanged.
     */
    public final void remove(Card c) {
        if (this.count != 0) {
            int index = -1;
            for (int i = 0; i < this.count; i++) {
                if (this.cards[i] == c) {
                    index = i;
                    break;
                }
            }
            //now shift everything
            for (int i = index; i < this.count - 1; i++) {
                this.cards[i] = this.cards[i + 1];
            }
            this.count--;
        }
    }
    
    public final Card top() {
        return this.cards[this.count - 1];
    }
    
    public final boolean isSelected(int index) {
        return (index < this.count && this.cards[index] == this.selectedCard);
    }
    
    /**
     * Layout is count, startIndex, endIndex and column (16 bytes), then 29 bytes per card; 3 cards
     * make 103 bytes.
     */
    public final byte[] toBytes() {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);
        try {
            dos.writeInt(this.count);
            dos.writeInt(this.startIndex);
            dos.writeInt(this.endIndex);
            dos.writeInt(this.column);
            
            for (int i = 0; i < this.count; i++) {
                // write in the data
                byte[] cs = this.cards[i].toBytes();
                dos.write(cs, 0, cs.length);
            }
            
            return baos.toByteArray();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        finally {
            try {
                dos.close();
                baos.close();
            }
            catch (Exception ex) { }
        }
        return baos.toByteArray();
    }
    
    /**
     * cards must already be allocated with room for the stored count; the empty constructor leaves
     * it unset.
     */
    public final void fromBytes(byte[] data) {
        ByteArrayInputStream bais = new ByteArrayInputStream(data);
        DataInputStream dis = new DataInputStream(bais);
        try {
            this.count = dis.readInt();
            this.startIndex = dis.readInt();
            this.endIndex = dis.readInt();
            this.column = dis.readInt();
            //init the byte array (size of one serialized card)
            byte[] cs = new byte[29];
            for (int i = 0; i < this.count; i++) {
                this.cards[i] = new Card();
                dis.readFully(cs);
                this.cards[i].fromBytes(cs);
            }
            
            dis.close();
            bais.close();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }
}
