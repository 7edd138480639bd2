package lanvobex.wl410_legend_wifi.helper;

/**
 * Fixed-capacity FIFO of per-sensor rows. Once it is full, adding drops the oldest row, so the
 * buffer always holds the most recent rows, up to capacity.
 */
public class SnrFifoBufferHelper
{

	
   private int[][] buffer;
   private int maxcapacity , maxsensor;
   private int count = 0;
   

   public SnrFifoBufferHelper (int capacity,int maxsnr)

   {  maxcapacity = capacity;
	  maxsensor = maxsnr;
      buffer=new int[capacity][maxsnr];
   }

   public boolean isEmpty ()
   {
      return count <= 0;
   }

   public int isSize ()
   {
      return count;
   }

   public int isMaxsize ()
   {
	      return maxcapacity;
   }

   
   
   public void add (int[] secval)
   {
	   
	  if ( count >= maxcapacity)
	  {
		  // Copies row contents forward instead of swapping references, so each slot keeps its own
		  // array. Only maxsensor values are copied per row.
		  for (int i = 0; i < count - 1; i++)
			   System.arraycopy( buffer[i + 1], 0, buffer[i], 0, maxsensor );
		  
		  count =  count - 1;
	  }
	  
	  // Copies exactly maxsensor values. The input must hold at least that many, or arraycopy
	  // throws.
	  System.arraycopy( secval, 0, buffer[count], 0, maxsensor );
	  count =  count + 1;
	  
   }

   public int[] remove ()
   {
	  
      // The caller receives the live front row itself; later shifts no longer point to it.
      int[] value = buffer[0];

      for (int i = 0; i < count - 1; i++)
         buffer[i] = buffer[i + 1];

      // the last slot still shares its row with the one before it after shifting.
      // On an empty buffer, count stays 0 and the returned row is still the old buffer[0].
      if (count > 0)
      {
         buffer[count - 1] = new int[maxsensor];
         count--;
      }

      return value;
   }
   
   public int[] peek (int elem)
   {
	   if(elem<count)
		   return buffer[elem];
	   else
		   return null;
   }

   public void clear ()
   {
       // Rows are not zeroed; later adds overwrite them.
       count = 0;
   }

  
}
