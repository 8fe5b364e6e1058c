/*
 * Callback interface whose one method receives a page-move direction as an int.
 */
package net.priletec.ebook;

public interface EBookAcrionListener {
	abstract public void OnPageMove(int dir);
}
