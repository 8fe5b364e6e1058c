/* Stand-in for the PDF library's HardReference: the cache switch the viewer sets. */
package net.sf.andpdf.refs;

public class HardReference {
	public static boolean sKeepCaches;
}
