/*
 * Holds a channel selection as a start index and an optional end index; a null start means
 * selection is disallowed. getSelectionIndexes expands it: an empty array when disallowed, just
 * the start when there is no distinct end, otherwise each index from start to end inclusive. For
 * example, start 3 and end 6 give [3, 4, 5, 6].
 */
package meldeto.datacontroller;

class ChannelSelectionData {
    private Integer startSelectionIndex;
    private Integer endSelectionIndex;

    public Integer getEndSelectionIndex() {
        return endSelectionIndex;
    }

    public void setEndSelectionIndex(Integer endSelectionIndex) {
        this.endSelectionIndex = endSelectionIndex;
    }

    public Integer getStartSelectionIndex() {
        return startSelectionIndex;
    }

    public void setStartSelectionIndex(Integer startSelectionIndex) {
        this.startSelectionIndex = startSelectionIndex;
    }

    public ChannelSelectionData(int SelectedIndex) {
        this.startSelectionIndex = SelectedIndex;
    }

    public boolean IsAllowed() {
        return (this.startSelectionIndex != null);
    }

    public void Disallow() {
        this.startSelectionIndex = null;
        this.endSelectionIndex = null;
    }

    public boolean IsThru() {
        // Equal start and end count as a single index, not a range.
        return (	(this.startSelectionIndex != null && this.endSelectionIndex != null)
                &&
                (!this.endSelectionIndex.equals(this.startSelectionIndex))
        );
    }

    public int[] getSelectionIndexes() {
        int[] rv;
        if (!IsAllowed()) {
            rv = new int[] { };
        } else {
            if (!IsThru()) {
                rv = new int[] { this.startSelectionIndex };
            } else {
                int Count = this.endSelectionIndex - this.startSelectionIndex + 1;
                rv = new int[Count];
                for (int i=0; i < Count; i++) {
                    rv[i] = this.startSelectionIndex + i;
                }
            }
        }

        return rv;
    }
}
