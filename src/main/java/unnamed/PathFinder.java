/*
 * A worker thread that finds tile routes for MapEntity objects taken from a FIFO queue. enqueue
 * adds an entity and wakes the thread, and run waits while the queue is empty. Each search starts
 * from the entity's startX and startY and expands eight neighbours on walkable map cells. Open and
 * closed sets are singly linked lists behind static sentinel heads, so only one search can run at
 * a time. A route found is stored in the entity, packed as (row << 16) + col from start to target,
 * and onPathFound is called on this thread.
 */
package unnamed;

import java.util.Vector;

/**
 * Background path search for {@link MapEntity}; runs in its own thread
 * and stores the answer in the {@code route} field.
 */
public final class PathFinder extends Thread {
	protected static int targetX;
	protected static int targetY;
	private static final int[] dxs = {-1, 0, 1, -1, 1, -1, 0, 1};
	private static final int[] dys = {-1, -1, -1, 0, 0, 1, 1, 1};
	/**
	 * Sentinel heads; real nodes start at next.
	 */
	private static PathNode openList;
	private static PathNode closedList;
	private Vector pending;

	static {
		openList = new PathNode();
		closedList = new PathNode();
	}

	
	{
		this.pending = new Vector();
	}

	/**
	 * The monitor is held throughout except inside wait, so enqueue blocks while a search runs;
	 * any exception, such as elementAt on an empty queue after a wakeup, is swallowed and the loop
	 * resumes.
	 */
	public final synchronized void run() {
		while (true) {
			try {
				while (true) {
					if (this.pending.size() == 0) {
						this.wait();
					}
					this.processNext();
				}
			}
			catch (Exception ex) {}
		}
	}

	private void processNext() {
		final MapEntity mapEntity = (MapEntity)this.pending.elementAt(0);
		this.pending.removeElementAt(0);
		search(mapEntity.startX, mapEntity.startY, mapEntity.targetX, mapEntity.targetY, mapEntity);
	}

	public final synchronized void enqueue(final MapEntity o) {
		this.pending.addElement(o);
		this.notifyAll();
	}

	private static void search(final int startX, final int startY, final int targetX, final int targetY, final MapEntity mapEntity) {
		PathFinder.targetX = targetX;
		PathFinder.targetY = targetY;
		PathFinder.openList.next = null;
		PathFinder.closedList.next = null;
		append(PathFinder.openList, new PathNode(startX, startY, null));
		PathNode current = null;
		while (PathFinder.openList.next != null) {
			// Lowest score wins; on ties the earliest node in the list is kept, because the
			// comparison is strict.
			current = cheapest();
			if (current.x == PathFinder.targetX && current.y == PathFinder.targetY) {
				break;
			}
			// current.next still points into the open list after appending, and unlink's clearing
			// of it keeps the closed list from running on into open nodes.
			append(PathFinder.closedList, current);
			unlink(PathFinder.openList, current);
			for (int i = 0; i < 8; ++i) {
				final int col = current.x + PathFinder.dxs[i];
				final int row = current.y + PathFinder.dys[i];
				// A neighbour is added only if it is in bounds, in neither list and walkable (map
				// value 0 or above); nodes already open are never re-parented.
				if (col >= 0 && col < GameCanvas.map.colCount && row >= 0 && row < GameCanvas.map.rowCount && !containsNode(col, row, PathFinder.openList) && !containsNode(col, row, PathFinder.closedList) && GameCanvas.map.map[row][col] >= 0) {
					append(PathFinder.openList, new PathNode(col, row, current));
				}
			}
		}
		// A route is built when the loop broke with nodes still open or current is the start; an
		// emptied open list otherwise means no route and no callback.
		if (PathFinder.openList.next != null || (current.x == startX && current.y == startY)) {
			final int[] packed = new int[500];
			int count = 0;
			while (current != null) {
				// Row 5, col 7 packs to 327687; the parent chain runs target to start and is
				// reversed below.
				packed[count++] = (current.y << 16) + current.x;
				current = current.parent;
			}
			mapEntity.route = new int[count];
			for (int j = 0; j < count; ++j) {
				mapEntity.route[count - j - 1] = packed[j];
			}
			mapEntity.onPathFound();
		}
		// Clearing the heads leaves no reference to this search's nodes from the lists.
		PathFinder.openList.next = null;
		PathFinder.closedList.next = null;
	}
	
	private static void append(PathNode list, final PathNode next) {
		while (list.next != null) {
			list = list.next;
		}
		list.next = next;
	}

	/**
	 * Also clears the removed node's next link.
	 */
	private static void unlink(PathNode head, final PathNode target) {
		PathNode parent = head;
		for (PathNode node = head.next; node != null; parent = node, node = node.next) {
			if (node == target) {
				parent.next = node.next;
				node.next = null;
				break;
			}
		}
	}

	private static boolean containsNode(final int col, final int row, PathNode node) {
		boolean found = false;
		for (node = node.next; node != null; node = node.next) {
			if (node.x == col && node.y == row) {
				found = true;
				break;
			}
		}
		return found;
	}

	private static PathNode cheapest() {
		PathNode node = PathFinder.openList.next;
		for (PathNode next = node.next; next != null; next = next.next) {
			if (next.score < node.score) {
				node = next;
			}
		}
		return node;
	}
}
