/*
 * Gates console output on one shared static level, which starts at 0: debug prints only at level
 * 0, and printAtLevel prints only on an exact match.
 */
package unnamed;

public final class DebugLog {
	private static int level = 0;
	
	private DebugLog(){
		System.out.println("out");
	}
	
	public static void printAtLevel(int l, String s)
	{
		if(l==level)
			System.out.println(s);
	}

	public static void debug(String s)
	{
		if(level==0)
			System.out.println(s);
	}

	
	public static void setLevel(int l)
	{
		level = l;
	}

}
