package game;

/*

	Pair of a name and an index.
	
*/

public class NameIndex {

   	/**
   	 * Plain pair; this class enforces no rule on either field.
   	 */
   	public String name;
   	public int index;
   	
}
