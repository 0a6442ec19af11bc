/*
 * Represents one event placed in a day column, with its pixel edges and links to overlapping
 * events: one main precedent, other precedents, peers and followers. Neighbour queries work on
 * getAllRelated, which gathers the precedents into a fresh list. The nodes in that list are then
 * searched by left edge, and computeLeftBound, computeRightBound and hasSiblingBeyond build on
 * those searches. layoutBetween uses the same neighbours to find the widest free horizontal gap
 * inside a parent box and records it in spanStart and spanEnd. Peer count and chain depth drive
 * getWeight, a width share such as 0.5, 0.8 or 1/n.
 */
package app.calendar.weekview;

import android.graphics.Rect;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class EventNode {

    public String title;
    public long begin;
    public long end;

    public int left;
    public int top;
    public int right;
    public int bottom;
    public int width;

    public int julianDay;
    /**
     * Each link list is null when there are none, and the has* checks test only for null, not for
     * an empty list.
     */
    public EventNode precedent;
    public List followers;
    public List peers;
    public List otherPrecedents;
    public int peerIndex;
    /**
     * The free horizontal range found by layoutBetween; both values are -1 when unset or when no
     * range fits.
     */
    public int spanStart;
    public int spanEnd;
    public int sortKey;
    private boolean fits;
    private Rect cachedRect;
    public int padding;
    public long startTime;
    private StringBuilder builder;
    private boolean laidOut;

    public EventNode() {
        sortKey = -1;
        peerIndex = -1;
        spanStart = spanEnd = -1;
        precedent = null;
        followers = peers = otherPrecedents = null;
        fits = laidOut = false;
    }

    private void appendField(String str, boolean hasMore) {
        builder.append(str);
        if (hasMore) {
            builder.append(",");
        }
    }

    /**
     * These search the related nodes of the given node, not of this one, for the nearest left edge
     * strictly before or after side.
     */
    private EventNode findPrevSibling(EventNode of, int side) {
        List siblings = of.getAllRelated();
        if (siblings.size() == 0) {
            return null;
        }
        return findClosestBefore(side, siblings);
    }

    private EventNode findNextSibling(EventNode of, int side) {
        List siblings = of.getAllRelated();
        if (siblings.size() == 0) {
            return null;
        }
        return findClosestAfter(side, siblings);
    }

    /**
     * Returns the node with the smallest left edge strictly greater than to. On equal left edges
     * the first in list order wins, and the result is null when no node qualifies.
     */
    private EventNode findClosestAfter(int to, List ens) {
        EventNode closest = null;

        if (ens == null) {
            return null;
        }

        int count = ens.size();
        for (int i = 0; i < count; i++) {
            EventNode other = (EventNode) ens.get(i);
            if (other.left > to &&      // must be on the right
                    (closest == null ||   // either no neighbor or this one is closer
                            other.left < closest.left)) {
                closest = other;
            }
        }

        return closest;
    }

    /**
     * The bound sits padding past the previous sibling's right edge, so right 120 with padding 4
     * gives 124; it stays at minimumLeft when no sibling lies to the left.
     */
    public int computeLeftBound(EventNode of, int inThisSlot, int alignPadding, int minimumLeft) {
        int bound = minimumLeft;
        EventNode sib = findPrevSibling(of, inThisSlot);
        if (sib != null) {
            bound = sib.right + alignPadding;
        }
        return bound;
    }

    /**
     * Mirror of computeLeftBound: padding short of the next sibling's left edge, otherwise
     * maximumRight.
     */
    public int computeRightBound(EventNode of, int inThisSlot, int alignPadding, int maximumRight) {
        int bound = maximumRight;
        EventNode sib = findNextSibling(of, inThisSlot);
        if (sib != null) {
            bound = sib.left - alignPadding;
        }
        return bound;
    }

    /**
     * The width of each of number items sharing available space with padding between them: 300
     * across 3 with padding 6 gives (300 - 12) / 3 = 96. Integer division truncates, and a number
     * of 0 throws ArithmeticException.
     */
    public static int divideSpace(int available, int number, int padding) {
        return (available - padding * (number - 1)) / number;
    }

    /**
     * Half-open test: an x equal to the right edge counts as outside.
     */
    private boolean containsX(Rect outerRect, int xPos) {
        int left = outerRect.left;
        int right = outerRect.right;
        return (xPos >= left && xPos < right);
    }

    /**
     * Depth counts the nodes along the precedent chain, so a node whose precedent has its own
     * precedent has depth 2.
     */
    public int getDepth() {
        if (precedent == null) {
            return 0;
        }
        ArrayList precedents = (ArrayList) collectPrecedents(this, new ArrayList());
        return precedents.size();
    }

    /**
     * Follows precedent links recursively, appending each one and returning the same list it was
     * given. A chain that loops back on itself runs until the stack overflows, and the nodes
     * gathered so far are returned.
     */
    public List collectPrecedents(EventNode n, List precedents) {
        try {
            EventNode precedent = n.precedent;
            if (precedent != null) {
                precedents.add(precedent);
                return collectPrecedents(precedent, precedents);
            }
        } catch (StackOverflowError e) {
            return precedents;
        }
        return precedents;
    }

    /**
     * Reads peers 0 and 1, so at least two peers are needed; getWeight calls it only when there
     * are exactly two. The share is 0.5 when both of those peers have followers or this node's
     * depth is 2 or more, and 0.8 otherwise.
     */
    public float getSplitRatio() {
        return ((((EventNode) this.peers.get(0)).hasFollowers() && ((EventNode) this.peers.get(1)).hasFollowers()) || getDepth() >= 2) ? 0.5f : 0.8f;
    }

    // returns the first event among its peers
    public EventNode getFirstPeer() {
        // Prefers the peer whose peerIndex is 0, otherwise the first in the list; the result is
        // null when peers is null or empty.
        EventNode peerEvent = null;
        List peers = this.peers;
        if (peers != null) {
            for (EventNode p : (List<EventNode>) peers) {
                if (p.peerIndex == 0) {
                    return p;
                }
            }
            if (peers.size() > 0) {
                return (EventNode) peers.get(0);
            }
        }
        return peerEvent;
    }

    /**
     * Counterpart of findClosestAfter: returns the node with the largest left edge strictly below
     * x.
     */
    public EventNode findClosestBefore(int x, List ens) {
        EventNode closest = null;
        if (ens == null) {
            return null;
        }
        int count = ens.size();
        for (int i = 0; i < count; i++) {
            EventNode other = (EventNode) ens.get(i);
            if (other.left < x &&      // must be on the left
                    (closest == null ||   // either no neighbor or this one is closer
                            other.left > closest.left)) {
                closest = other;
            }
        }
        return closest;
    }

    /**
     * Builds a new list on each call, holding the other precedents in their order followed by the
     * main precedent, so changes to it leave this node's lists untouched.
     */
    public List getAllRelated() {
        List related;
        if (hasOtherPrecedents()) {
            related = new ArrayList(otherPrecedents);
        } else {
            related = new ArrayList();
        }
        if (hasPrecedent()) {
            related.add(this.precedent);
        }
        return related;
    }

    /**
     * One Rect per node is reused and refreshed from the four edge fields on every call. A caller
     * holding it sees later edits, and a change made to it lasts only until the next call.
     */
    public Rect getRect() {
        if (cachedRect == null) {
            cachedRect = new Rect();
        }
        cachedRect.left = left;
        cachedRect.top = top;
        cachedRect.right = right;
        cachedRect.bottom = bottom;
        return cachedRect;
    }

    /**
     * With no peers the weight is 1; with two peers and useSplitRatio it is getSplitRatio;
     * otherwise peers share equally, so four peers give 0.25 each.
     */
    public float getWeight(boolean useSplitRatio) {
        float weight = 1.0f;
        List peers = this.peers;
        if (peers != null) {
            if (useSplitRatio && peers.size() == 2) {
                return getSplitRatio();
            }
            return 1.0f / this.peers.size();
        }
        return weight;
    }

    /**
     * Only left edges are compared, strictly, against the slot position.
     */
    public boolean hasSiblingBeyond(boolean toRight, int ofThisSlot) {
        List siblings = getAllRelated();
        if (siblings.size() == 0) {
            return false;
        }

        for (Iterator i = siblings.iterator(); i.hasNext(); ) {
            EventNode sib = (EventNode) i.next();
            if (toRight) {
                if (sib.left > ofThisSlot) {
                    return true;
                }
            } else {
                if (sib.left < ofThisSlot) {
                    return true;
                }
            }
        }
        return false;
    }

    public boolean hasFollowers() {
        return followers != null;
    }

    public boolean isBefore(int mySlot, int otherSlot) {
        return mySlot < otherSlot;
    }

    public boolean hasOtherPrecedents() {
        return otherPrecedents != null;
    }

    public boolean hasPrecedent() {
        return precedent != null;
    }

    public boolean hasPeers() {
        return peers != null;
    }

    public boolean isFirstPeer() {
        return peerIndex == 0;
    }

    /**
     * Needs peers to be non-null.
     */
    public boolean isLastPeer() {
        return peerIndex == peers.size() - 1;
    }

    public boolean overlapsNeighbors() {

        // Without a main precedent the result is false, even if other precedents exist.
        if (!hasPrecedent()) {
            return false;
        }

        // Rect.intersect shrinks the receiving rect to the overlap when it returns true, but that
        // only alters the cached rect, which getRect rebuilds on its next call. Rects that merely
        // touch do not count, so the containsX test also catches a left edge inside a precedent's
        // horizontal range.
        if (precedent.getRect().intersect(getRect())) {
            return true;
        }

        // try first pronounced precedent
        if (containsX(precedent.getRect(), left)) {
            return true;
        }

        // try other precedents if they exist
        List others = otherPrecedents;
        if (others == null) {
            return false;
        }
        for (Iterator i = others.iterator(); i.hasNext(); ) {
            EventNode n = (EventNode) i.next();
            if (n.getRect().intersect(getRect())) {
                return true;
            }
            if (containsX(n.getRect(), left)) {
                return true;
            }
        }
        return false;
    }

    public boolean layoutBetween(int parentLeft,
                                 int parentRight,
                                 int parentTop,
                                 int parentBottom,
                                 int padding,
                                 int numOfPeers)
    {
        // Returns true only when a gap was found; spanStart and spanEnd are left untouched when
        // there are no related nodes.
        laidOut = true;
        List others = getAllRelated();
        int num = others.size();
        if (num == 0) { // no neighbors, no constraints
            return false;
        }

        // The chosen gap must be strictly wider than the parent's vertical extent, parentBottom -
        // parentTop.
        int width = parentBottom - parentTop;

        // first: the leftmost neighbor; last: the neighbor followed by the widest free gap
        EventNode last = null;
        EventNode first = null;

        int firstClaim = width;
        // For each neighbour, the gap to its right runs to the nearest node starting past its
        // right edge, or to parentRight. The widest gap wins, the earlier one on ties, and first
        // ends up as the leftmost neighbour.
        for (int i = 0; i < num; ++i) {
            EventNode n = (EventNode) others.get(i);

            if (first == null) {
                first = n;
            } else if (n.left < first.left) {
                first = n;
            }

            // determines closest neighbor after this one
            EventNode after = findClosestAfter(n.right, others);
            if (after != null) {
                int claim = (after.left - n.right);
                if (last == null) {
                    spanStart = n.right;
                    spanEnd = after.left;
                    firstClaim = claim;
                    last = n;
                } else if (claim > firstClaim) {
                    spanStart = n.right;
                    spanEnd = after.left;
                    firstClaim = claim;
                    last = n;
                }
            } else {
                int claim = (parentRight - n.right);
                if (last == null) {
                    spanStart = n.right;
                    spanEnd = parentRight;
                    firstClaim = claim;
                    last = n;
                } else if (claim > firstClaim) {
                    spanStart = n.right;
                    spanEnd = parentRight;
                    firstClaim = claim;
                    last = n;
                }
            }
        }
        // Example: a parent of 0..300 by 0..50, padding 4, and neighbours A 0..100 and B 180..300.
        // A's gap is 100..180 (80 px), B's is 0, and the 0 px before A is smaller. Since 80 > 50
        // the span fits, and padding gives 104..176; B at 180 then sets spanEnd to 180 - 4 = 176
        // again.
        int startSpace = first != null ? first.left - parentLeft : 0;
        boolean startFound = false;

        // use the space before the leftmost neighbor if it is wider
        if (startSpace > spanEnd - spanStart && first != null) {
            spanStart = parentLeft;
            spanEnd = first.left;
            startFound = true;
        }

        if (spanEnd - spanStart > width) {
            fits = true;
        } else {
            fits = false;
        }

        if (!fits) {
            spanStart = spanEnd = -1;
            return false;
        }

        // No padding is applied on a side that starts at parentLeft or ends at parentRight.
        if (!startFound) {
            spanStart += padding;
        }

        if (spanEnd != parentRight) {
            spanEnd -= padding;
        }

        // With more than two peers, the span may fall back to the last neighbour's own range,
        // starting padding past its left edge. This happens when that neighbour is wider than the
        // gap and an even split would give each peer under 10% of the parent width.
        if (numOfPeers > 2)
        {
            int availableLooseWidth = spanEnd - spanStart;
            if (last.getRect().width() > availableLooseWidth) {
                int newWidth = divideSpace(availableLooseWidth, numOfPeers, padding);
                if (newWidth < (int) ((parentRight - parentLeft) * .1f))
                {
                    spanStart = last.left + padding;
                    spanEnd = last.right;
                }
            }
        }

        //recheck right again
        EventNode afterNext = findClosestAfter(spanEnd, others);
        // spanEnd is set to padding short of the nearest related node whose left edge lies beyond
        // it, if there is one.
        if (afterNext != null) {
            spanEnd = (afterNext.left - padding);
        }

        return fits;
    }

    public String toString() {
        // Reuses one builder per node. Fields are comma-separated, and the peer count and index
        // appear only when peers is set.
        if (builder == null) {
            builder = new StringBuilder();
        }
        builder.setLength(0);
        appendField("title=" + title, true);
        appendField("hasPrecedent=" + hasPrecedent(), true);
        appendField("hasPeers=" + hasPeers(), true);
        if (hasPeers()) {
            appendField("numOfPeers=" + peers.size(), true);
            appendField("peerIndex=" + peerIndex, true);
        }
        appendField("hasOtherPrecedents=" + hasOtherPrecedents(), true);
        appendField("hasFollowers=" + hasFollowers(), true);
        appendField("julianDay=" + julianDay, true);
        appendField("begin=" + begin, true);
        appendField("end=" + end, true);
        appendField("left=" + left, true);
        appendField("top=" + top, true);
        appendField("right=" + right, true);
        appendField("bottom=" + bottom, false);
        return builder.toString();
    }
}
