/*
 * Recycles animated pieces through two static singly linked lists, free and active, which all
 * instances share. activate takes the free head, creating one if the list is empty, appends it to
 * the active tail and sets its delay. drawChain, run on the active head each frame, counts delays
 * down, then animates each piece and frees it.
 */
import javax.microedition.lcdui.Graphics;

public final class FlyingPiece
{
   public byte colorIndex;
   public long timeLeft;
   /**
    * Set before the constructor body runs, so a new piece links to the old free head and the
    * constructor then pushes it.
    */
   public FlyingPiece nextNode = freeList;
   public boolean active;
   public int x, y;
   public static FlyingPiece activeList;
   public static FlyingPiece freeList;

   public FlyingPiece()
   {
      freeList = this;
   }

   public static final void activate(int time, byte colorIndex, int x, int y)
   {
      if (freeList == null)
         new FlyingPiece();

      if (activeList != null) {
         FlyingPiece list = activeList;
         while (list.nextNode != null)
            list = list.nextNode;

         list.nextNode = freeList;
      } else {
         activeList = freeList;
      }

      freeList.active = true;
      freeList.timeLeft = time;
      freeList.colorIndex = colorIndex;
      freeList.x = x;
      freeList.y = y;

      FlyingPiece p = freeList;
      freeList = freeList.nextNode;
      p.nextNode = null;
   }

   public final void drawChain(Graphics g, long dt, HexSprite sprites[])
   {
      FlyingPiece next = this.nextNode;

      timeLeft -= dt;

      if (active) {
         if (timeLeft < 0L) {
            active = false;
            // Just under 419430, so frame index timeLeft*length/419430 starts at the last frame (8
            // of 9) and falls to 0.
            timeLeft = 419429L;
         }

         sprites[sprites.length - 1].drawFrame(g, colorIndex, x, y);
      } else if (timeLeft < 0L) {
         activeList = activeList.nextNode;
         this.nextNode = freeList;
         freeList = this;
      } else {
         sprites[(int) (timeLeft * sprites.length / 419430L)].drawFrame(g, colorIndex, x, y);
      }

      if (next != null)
         next.drawChain(g, dt, sprites);
   }

   public static final void clearAll()
   {
      activeList = null;
      freeList = null;
   }
}
