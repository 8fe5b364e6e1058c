/*
 * Menu contract: its shown state, and open and close requests from taps.
 */
package net.priletec.ebook;

public interface EbookMenuIF {

    public boolean isShow();
    public void requestOpen();
    public void requestClose();
}
