package unnamed;

import com.evvonix.action.AnimationTrack;
import com.evvonix.util.GameUtils;

/**
 * Map object moved in pixels on a 16-pixel tile grid. Facing 0 is up, 1 down, 2 left, 3 right.
 */
public abstract class MapEntity extends MapObject {
	/**
	 * Step size per frame
	 */
	public int stepSize = 2;
	/**
	 * Target tile X (column index)
	 */
	public int targetX;
	/**
	 * Target tile Y (row index)
	 */
	public int targetY;
	/**
	 * Start tile X of current path
	 */
	public int startX;
	/**
	 * Start tile Y of current path
	 */
	public int startY;
	/**
	 * Pathfinding result, encoded as ((row << 16) + col)
	 */
	protected int[] route;
	/**
	 * Current entity state
	 */
	public int state;
	/**
	 * Facing direction: up, down, left, right
	 */
	public int facing;
	/**
	 * Consecutive step animation steps
	 */
	protected int[] moves;
	/**
	 * Index of next step in {@link #moves}
	 */
	protected int moveIndex;
	/**
	 * Current pathfinding waypoint index in {@link #route}
	 */
	public int routeIndex;
	/**
	 * Animation frame steps per tile
	 */
	public int stepsPerTile;
	protected AnimationTrack animation;

	{
		state = 0;
		facing = 0;
		stepsPerTile = 4;
		moveIndex = 0;
	}

	protected final void placeAt(int tileX, int tileY, int facing) {
		// Places the entity at the tile centre: tile 3 gives pixel 56.
		x = (tileX << 4) + 8;
		y = (tileY << 4) + 8;
		this.facing = facing;
	}

	/**
	 * Whether the three tiles just ahead of the bounding box in the facing direction
	 * are walkable; only tested when {@code check} is set.
	 */
	private boolean isPathClear(boolean check) {
		boolean clear = true;
		if (animation != null) {
			final long box = this.animation.getNextBox();
			// The box packs four 16-bit fields, high to low: offsetX, offsetY, width, height. The
			// short casts keep the offsets signed.
			final short offsetX = (short)((box & 0xFFFF000000000000L) >> 48);
			final short offsetY = (short)((box & 0x0000FFFF00000000L) >> 32);
			final short width = (short)((box & 0x00000000FFFF0000L) >> 16);
			final short height = (short)(box & 0x000000000000FFFFL);
			// Probes both corners and the midpoint of the leading edge, pushed stepSize pixels
			// ahead. The >>4 applies to the whole sum and turns pixels into tiles.
			final int[][] points = new int[3][2];
			switch (facing) {
			case 0:
				points[0][0] = x + offsetX >> 4;
				points[0][1] = this.y + offsetY - this.stepSize >> 4;
				points[1][0] = x + (offsetX + (width >> 1)) >> 4;
				points[1][1] = points[0][1];
				points[2][0] = x + (offsetX + width) >> 4;
				points[2][1] = points[0][1];
				break;
			case 1:
				points[0][0] = x + offsetX >> 4;
				points[0][1] = this.y + (offsetY + height) + this.stepSize >> 4;
				points[1][0] = x + (offsetX + (width >> 1)) >> 4;
				points[1][1] = points[0][1];
				points[2][0] = x + (offsetX + width) >> 4;
				points[2][1] = points[0][1];
				break;
			case 2:
				points[0][0] = x + offsetX - this.stepSize >> 4;
				points[0][1] = this.y + offsetY >> 4;
				points[1][0] = points[0][0];
				points[1][1] = this.y + (offsetY + (height >> 1)) >> 4;
				points[2][0] = points[0][0];
				points[2][1] = this.y + (offsetY + height) >> 4;
				break;
			case 3:
				points[0][0] = x + (offsetX + width) + this.stepSize >> 4;
				points[0][1] = this.y + offsetY >> 4;
				points[1][0] = points[0][0];
				points[1][1] = this.y + (offsetY + (height >> 1)) >> 4;
				points[2][0] = points[0][0];
				points[2][1] = this.y + (offsetY + height) >> 4;
				break;
			}
			if (check) {
				for (int i = 0; i < points.length; ++i) {
					int tile;
					try {
						tile = GameCanvas.map.map[points[i][1]][points[i][0]];
					}
					catch (RuntimeException ex) {
						// A probe outside the map counts as tile -1, so it blocks like any
						// negative tile.
						tile = -1;
					}
					if (tile < 0) {
						return false;
					}
				}
				return clear;
			}
		}
		// With no animation, or with check unset, the path is always reported clear.
		return clear;
	}

	/**
	 * Whether this entity's bounding box intersects another's.
	 */
	protected final boolean collidesWith(MapEntity other) {
		// Sharing a tile counts as a hit without testing boxes.
		if (tileX() == other.tileX() && tileY() == other.tileY()) {
			return true;
		}
		final long box = this.animation.getNextBox();
        final int left = (int)((box & 0xFFFF000000000000L) >> 48) + x;
        final int top = (short)((box & 0x0000FFFF00000000L) >> 32) + y;
        final int width = (int)((box & 0x00000000FFFF0000L) >> 16);
        final int height = (int)(box & 0x000000000000FFFFL);
		if (other.animation != null) {
			final long otherBox = other.animation.getNextBox();
			return GameUtils.rectsOverlap(left, top, width, height, (int)((otherBox & 0xFFFF000000000000L) >> 48) + other.x, (short)((otherBox & 0x0000FFFF00000000L) >> 32) + other.y, (int)((otherBox & 0x00000000FFFF0000L) >> 16), (int)(otherBox & 0x000000000000FFFFL));
		}
		// Apart from a shared tile, an entity with no animation is never hit.
		return false;
	}
	
	/**
	 * Moves stepSize pixels only when the probe passes; returns whether it moved.
	 */
	protected final boolean tryStep(boolean check) {
		if (isPathClear(check)) {
			switch (facing) {
			case 0:
				y -= stepSize;
				break;

			case 1:
				y += stepSize;
				break;

			case 2:
				x -= stepSize;
				break;

			case 3:
				x += stepSize;
				break;
			}
			return true;
		}
		return false;
	}

	/**
	 * Called when {@link PathFinder} places the answer to the {@link #route} field.
	 */
	public void onPathFound() {

	}

	/**
	 * Expand {@link #route} into per-frame step directions in {@link #moves}.
	 */
	public final void buildSteps() {
		// A route entry packs the row in the high 16 bits and the column in the low 16.
		final int targetRow = this.route[this.routeIndex] >>> 16;
		final int targetCol = this.route[this.routeIndex] & 0xFFFF;
		// With 8-way waypoints, a diagonal becomes the horizontal leg, then the vertical leg. For
		// example, stepsPerTile 4 gives 8 moves: 4 sideways, then 4 vertical.
		final int tileDistance = Math.abs(this.tileX() - targetCol) + Math.abs(this.tileY() - targetRow);
		final int stepCount = tileDistance * this.stepsPerTile;
		this.moves = new int[stepCount];
		int currentMoveIndex = 0;
		if (this.tileX() != targetCol) {
			for (int i = 0; i < this.stepsPerTile; ++i) {
				this.moves[currentMoveIndex++] = ((this.tileX() > targetCol) ? 2 : 3);
			}
		}
		if (this.tileY() != targetRow) {
			for (int i = 0; i < this.stepsPerTile; ++i) {
				this.moves[currentMoveIndex++] = ((this.tileY() > targetRow) ? 0 : 1);
			}
		}
		this.moveIndex = 0;
		// Stops at the last waypoint, so further calls keep aiming there.
		if (this.routeIndex < this.route.length - 1) {
			++this.routeIndex;
		}
	}
}
