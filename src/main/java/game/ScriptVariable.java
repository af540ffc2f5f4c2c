package game;

/*

	Pair of a name and a value.
	
*/

public class ScriptVariable {

   	/**
   	 * Plain pair; this class enforces no rule on either field.
   	 */
   	public String name;
   	public int value;
   	
}
