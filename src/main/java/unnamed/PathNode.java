/*
 * Search node whose score is its steps from the root through parent plus its Manhattan distance to
 * PathFinder.targetX and targetY, which must be set before a node is built.
 */
package unnamed;

final class PathNode {
    int x;
    int y;
    int steps;
    int heuristic;
    int score;
    PathNode parent;
    PathNode next;

    public PathNode(int x, int y, PathNode parent) {
        this.x = x;
        this.y = y;
        this.parent = parent;
        this.heuristic = Math.abs(PathFinder.targetY - y) + Math.abs(PathFinder.targetX - x);
        if (parent != null) {
            this.steps = parent.steps + 1;
        } else {
            this.steps = 0;
        }

        this.score = this.steps + this.heuristic;
    }

    public PathNode() {
    }
}
