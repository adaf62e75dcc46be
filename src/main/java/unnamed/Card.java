package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;

import temp.SolitaireTHQ;

/***
 * Card Object - contains information regarding a single card
 */
public final class Card {
    
    /**
     * The card's rank - 1 -> Ace, 11 -> Jack, 12 -> Queen, 13 -> King
     */
    public int rank;
    
    /**
     * The card's suit (0 - 3) - suits 0 and 3 share a colour, as do 1 and 2
     */
    public int suit;

    /**
     * The card's x location on the screen
     */
    public int x;

    /**
     * The card's y location on the screen
     */
    public int y;
    
    /**
     * Indicates whether this card was selected - regardless of place
     */
    public boolean selected = false;
    
    /**
     * Indicates whether or not this card is hidden
     */
    public boolean hidden = false;
    
    /**
     * Whether the card has been dealt to its place; a card not yet dealt is not drawn
     */
    public boolean placed = true;
    
    /**
     * Whether the card is turning over in place
     */
    public boolean flipping = false;
    
    /**
     * The side shown: 1 is the face; any other value shows the back
     */
    public int face;
    
    /**
     * Whether or not this card lies in a tableau column
     */
    public boolean inTableau;
    
    /**
     * The board column of the pile this card belongs to
     */
    public int column = -1;
    
    /**
     * X and y location in 24.8 fixed point while the card moves
     */
    public int fixedX, fixedY;
    
    /**
     * X and y step per frame in 24.8 fixed point, the current frame and the number of frames
     */
    public int stepX, stepY, frame, frameCount;
    
    /**
     * The x and y coordinates to transition towards when the card is auto assigned
     */
    public int targetX, targetY;
    
    /**
     * Empty constructor, filled in by fromBytes
     */
    public Card() { }
    
    /**
     * Constructor for a Card object
     * @param val the value for this card (1 - 52) - where
     * 1 -> Ace of suit 0, 13 -> King of suit 0, 14 -> Ace of suit 1
     * etc.
     * @param face the side shown (1 is the face)
     */
    public Card(int val, int face) {
        //set the rank and suit
        this.rank = ((val - 1) % 13) + 1;
        // Example: val 27 gives rank (26 % 13) + 1 = 1 and suit 26 / 13 = 2, the Ace of suit 2.
        // val 52 gives the King of suit 3. Valid values are 1 to 52.
        this.suit = (val - 1) / 13;
        this.face = face;
    }
    
    /**
     * Hidden or face-down cards draw nothing here.
     */
    public final void draw(Graphics g, boolean fullFace) {
        if (!this.hidden && this.placed) {
            SolitaireTHQ.instance.game.drawCard(g, this, fullFace, false);
        }
    }
    
    /**
     * Only face 1 shows the card's face.
     */
    public final boolean isFaceUp() {
        return (this.face == 1);
    }
    
    /**
     * Colour comes from isBlack, so suits 0 and 3 match each other, and 1 and 2 match each other.
     */
    public final boolean isSameColor(Card c) {
        boolean ret = false;
        //if both cards are red or black
        if ((this.isBlack() && c.isBlack()) ||
                (!this.isBlack() && !c.isBlack())) {
            ret = true;
        }
        return ret;
    }
    
    private boolean isBlack() {
        return (this.suit == 0 || this.suit == 3);
    }
    
    /**
     * This is a fixed 29-byte layout: five ints (20), five booleans (5) and column (4).
     * Pile.fromBytes reads exactly 29 bytes per card, so any field added here must change that
     * size too. Offsets, drag and target coordinates are not saved.
     */
    public final byte[] toBytes() {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);
        try {
            dos.writeInt(this.rank);
            dos.writeInt(this.suit);
            dos.writeInt(this.face);
            dos.writeInt(this.x);
            dos.writeInt(this.y);
            dos.writeBoolean(this.selected);
            dos.writeBoolean(this.hidden);
            dos.writeBoolean(this.placed);
            dos.writeBoolean(this.flipping);
            dos.writeBoolean(this.inTableau);
            dos.writeInt(this.column);
            
            return baos.toByteArray();
        }
        catch (Exception e) {}
        finally {
            try {
                dos.close();
                baos.close();
            }
            catch (Exception e) { }
        }
        return baos.toByteArray();
    }
    
    /**
     * Fields are read in toBytes order. If the data is short, fields read before the failure keep
     * their new values.
     */
    public final void fromBytes(byte[] data) {
        ByteArrayInputStream bais = new ByteArrayInputStream(data);
        DataInputStream dis = new DataInputStream(bais);
        try {
            this.rank = dis.readInt();
            this.suit = dis.readInt();
            this.face = dis.readInt();
            this.x = dis.readInt();
            this.y = dis.readInt();
            this.selected = dis.readBoolean();
            this.hidden = dis.readBoolean();
            this.placed = dis.readBoolean();
            this.flipping = dis.readBoolean();
            this.inTableau = dis.readBoolean();
            this.column = dis.readInt();
            
            dis.close();
            bais.close();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }
}
