/*
 * Simulates and draws soft mesh bodies strung along the goal lines of a track. update rebuilds the
 * bodies whenever it gets a different track object, or after setPendingState, and then advances
 * them in fixed one-sixtieth-second steps. Each step moves every free vertex with damped Verlet
 * motion and pulls it toward its rest point, lets moving discs drag and push it, then shortens
 * overstretched edges. drawClipped projects vertices by height relative to the camera and
 * drawShadowClipped outlines fixed offsets. Both either stroke paths through CanvasGraphics or,
 * given an RGB int raster and a plain scale-and-translate transform, rasterise anti-aliased
 * strokes straight into it.
 */
package com.fenmenia.motor;

import com.fenmenia.awt.CanvasGraphics;
import com.fenmenia.awt.Color;
import com.fenmenia.awt.DashedStroke;
import com.fenmenia.awt.Rectangle;
import com.fenmenia.awt.ShapeTransform;
import com.fenmenia.awt.geom.AffineTransform;
import com.fenmenia.awt.geom.GeneralPath2;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

final class RopeSimulation
{
	/**
	 * Length of one simulation step, one sixtieth of a second; update runs whole steps only and
	 * carries the remainder in accumulator.
	 */
	private static final double STEP_SECONDS = 0.016666666666666666;
	/**
	 * Scales sagRange down to endWidth, and also sets how far shadowY shifts a point up per unit
	 * of height.
	 */
	private static final double TAPER_RATIO = 0.55;
	/**
	 * Multiplies a point's offset from the camera by its height in shadowX and shadowY, so higher
	 * points are pushed further from the camera position.
	 */
	private static final double WIND_FACTOR = 0.0003846153846153846;
	/**
	 * Per-thread coverage and span buffers for drawBlurredStroke, shared by every instance on the
	 * same thread, so raster drawing on different threads uses separate memory.
	 */
	private static final ThreadLocal<ScratchBuffers> scratchPool = ThreadLocal.withInitial(ScratchBuffers::new);
	/**
	 * When false, update and both drawing paths return at once and leave bodies untouched.
	 */
	boolean enabled = true;
	/**
	 * Makes toColor blend each channel toward luma before building a Color.
	 */
	boolean grayscale;
	/** Frame time override in seconds; a negative value uses the caller's frame time. */
	double fixedStep = -1.0;
	/**
	 * Built by rebuild: first the bodies derived from goals, then any bodies restored from pending
	 * states.
	 */
	private RopeBody[] bodies = new RopeBody[0];
	/**
	 * Track the bodies were built for; update compares it by identity, and setPendingState sets it
	 * to null to force a rebuild.
	 */
	private Stadium currentTrack;
	/**
	 * Each array is read by newBodyFromState as start x, start y, end x, end y, normal x, normal
	 * y, width and stroke scale.
	 */
	private volatile List<double[]> pendingStates = Collections.emptyList();
	/**
	 * Track the pending states belong to; rebuild applies them only when this is the very track
	 * object being built.
	 */
	private volatile Stadium pendingTrack;
	/**
	 * Unused simulation time below one step, carried between update calls and reset on rebuild.
	 */
	private double accumulator;
	/** Incremented on every rebuild. */
	int revision;
	/**
	 * Reused path for every vector outline, reset before each use.
	 */
	private final GeneralPath2.DoublePathShape shadowPath = new GeneralPath2.DoublePathShape();
	private final DashedStroke thinStroke = new DashedStroke(0.7f, 1, 1);
	private final DashedStroke thickStroke = new DashedStroke(1.6f, 1, 1);
	/**
	 * Four transformed corner points written by fillQuad and read by drawBlurredStroke right
	 * after; each fillQuad call overwrites them.
	 */
	private final double[] scratchX = new double[4];
	private final double[] scratchY = new double[4];

	/**
	 * Comparisons are strict, so a body whose padded bounds only touch the view edge counts as
	 * outside.
	 */
	private static boolean overlaps(RopeBody body, double minX, double minY, double maxX, double maxY)
	{
		// The body's top is extended upward by sagRange because drawn points are shifted up by their height.
		return body.maxX > minX && body.minX < maxX && body.maxY > minY && body.minY - body.sagRange < maxY;
	}

	int getBodyCount()
	{
		return bodies.length;
	}

	/**
	 * Largest 3D distance of any vertex from its rest point over all bodies, or 0 when there are
	 * none; pinned vertices add 0 because step never moves them.
	 */
	double maxDisplacement()
	{
		double max = 0;
		for (RopeBody body : bodies)
			for (int i = 0; i < body.posX.length; i++)
				max = Math.max(max, Math.sqrt(square(body.posX[i] - body.restX[i]) + square(body.posY[i] - body.restY[i]) + square(body.posZ[i] - body.restZ[i])));
		return max;
	}

	/**
	 * Stores states to restore on the next rebuild for track; a null list is stored as empty.
	 * Clearing currentTrack makes the next update rebuild even when it is passed the same track
	 * object.
	 */
	void setPendingState(Stadium track, List<double[]> states)
	{
		pendingStates = states == null ? Collections.emptyList() : states;
		pendingTrack = track;
		currentTrack = null;
	}

	/**
	 * Advances the simulation by the frame's time in fixed steps; dt is used only to predict where
	 * each disc will be.
	 */
	void update(Stadium track, List<PhysicsBody> discs, double dt, double frameSeconds)
	{
		if (!enabled || track == null)
			return;
		// A different Stadium object, or the null left by setPendingState, triggers a rebuild
		// before stepping.
		if (track != currentTrack)
			rebuild(track);
		if (bodies.length == 0)
			return;

		double availableSeconds = fixedStep >= 0.0 ? fixedStep : frameSeconds;
		// Time is clamped to 0..0.1 seconds, so a long pause cannot queue a burst of steps and a
		// negative frame time adds nothing.
		availableSeconds = Math.max(0.0, Math.min(availableSeconds, 0.1));
		accumulator += availableSeconds;

		int steps = 0;

		// At most four steps per call. Example: 0.05 s available plus 0.005 s left over gives
		// 0.055, so three steps run and about 0.005 remains.
		while (accumulator >= STEP_SECONDS && steps < 4)
		{
			accumulator -= STEP_SECONDS;
			steps++;
			step(discs, dt);
		}

		// Hitting the cap drops any backlog: with 0.1 s available, six steps would be due, but
		// four run and the remaining 0.033 s is discarded.
		if (steps == 4) accumulator = 0.0;
	}

	/**
	 * The array starts sized for every goal and is trimmed once skipped goals and restored states
	 * are counted.
	 */
	private void rebuild(Stadium track)
	{
		currentTrack = track;
		bodies = new RopeBody[track.goals.size()];
		int count = 0;

		for (PlayerState goal : track.goals)
		{
			// Goals that are too short, or whose line passes within one unit of the origin, give
			// null and are left out.
			RopeBody body = newBodyFromSegment(track, goal);
			if (body != null)
				bodies[count++] = body;
		}

		// restored states only apply to the track they were recorded for
		List<double[]> states = pendingTrack == track ? pendingStates : Collections.emptyList();

		// Restored bodies are appended after the goal bodies. Pending states stay stored, so
		// rebuilding the same track again restores them again.
		if (!states.isEmpty())
		{
			bodies = Arrays.copyOf(bodies, states.size() + count);
			for (double[] state : states)
				bodies[count++] = newBodyFromState(state);
		}

		if (count < bodies.length)
			bodies = Arrays.copyOf(bodies, count);

		// New bodies start at rest, so leftover time from the old bodies is dropped.
		accumulator = 0.0;
		revision++;
	}

	/**
	 * Builds a body along the line from goal.x, goal.y to goal.velocityX, goal.velocityY, using
	 * those fields as the two endpoints.
	 */
	private static RopeBody newBodyFromSegment(Stadium track, PlayerState goal)
	{
		double deltaX = goal.velocityX - goal.x;
		double deltaY = goal.velocityY - goal.y;
		double length = Math.hypot(deltaX, deltaY);
		// Lines shorter than 10 units give no body.
		if (length < 10.0)
			return null;

		double dirX = deltaX / length;
		double dirY = deltaY / length;
		// Left perpendicular of the direction; the code below flips it so it points away from the
		// origin, across the line from it.
		double normalX = -dirY;
		double normalY = dirX;
		double midX = (goal.x + goal.velocityX) / 2.0;
		double midY = (goal.y + goal.velocityY) / 2.0;

		// Midpoint dot normal is the line's signed distance from the origin; a negative value
		// means the normal points toward the origin.
		if (midX * normalX + midY * normalY < 0.0)
		{
			normalX = -normalX;
			normalY = -normalY;
		}

		// A line within one unit of the origin has no clear outward side, so it gives no body.
		if (Math.abs(midX * normalX + midY * normalY) < 1.0)
			return null;

		double inward = 0.0;

		// Looks for visible segment endpoints beside the line on the normal side: within 8 units
		// past either end along it, and 2 to 160 units out. The furthest such distance becomes the
		// width.
		for (ArcSegment segment : track.segments)
		{
			if (!segment.vis)
				continue;

			for (int side = 0; side < 2; side++)
			{
				Tuning point = (side == 0) ? segment.start : segment.end;
				double relativeX = point.x - goal.x;
				double relativeY = point.y - goal.y;
				double along = relativeX * dirX + relativeY * dirY;
				double across = relativeX * normalX + relativeY * normalY;
				if (along > -8.0 && along < length + 8.0 && across > 2.0 && across < 160.0)
					inward = Math.max(inward, across);
			}
		}

		// Without such an endpoint at least 8 units out, width falls back to 35% of length clamped
		// to 15..60, so length 100 gives 35.
		double width = inward >= 8.0 ? inward : Math.max(15.0, Math.min(60.0, length * 0.35));
		RopeBody body = new RopeBody();
		body.startX = goal.x;
		body.startY = goal.y;
		body.dirX = dirX;
		body.dirY = dirY;
		body.normalX = normalX;
		body.normalY = normalY;
		body.length = length;
		body.width = width;
		// sagRange is 42% of length clamped to 28..72, so length 100 gives 42, and endWidth is 55%
		// of that, 23.1.
		body.sagRange = Math.max(28.0, Math.min(72.0, length * 0.42));
		body.endWidth = body.sagRange * TAPER_RATIO;

		// Only fixed discs (invMass 0) with radius in (0, 15] and within 14 units of either
		// endpoint count. The first match sets strokeScale, and color unless it is -1; otherwise
		// strokeScale 4 and white remain.
		for (PhysicsBody disc : track.discs)
		{
			if (disc.invMass != 0 || disc.radius <= 0.0 || disc.radius > 15.0)
				continue;
			if (Math.hypot(disc.x - goal.x, disc.y - goal.y) < 14.0 || Math.hypot(disc.x - goal.velocityX, disc.y - goal.velocityY) < 14.0)
			{
				body.strokeScale = disc.radius;
				if (disc.color != -1)
					body.color = disc.color;
				break;
			}
		}

		buildMesh(body);
		return body;
	}

	/**
	 * Unlike the goal path, this has no length or origin check, takes the normal as stored instead
	 * of deriving it, and leaves color at its default.
	 */
	private static RopeBody newBodyFromState(double[] state)
	{
		double deltaX = state[2] - state[0];
		double deltaY = state[3] - state[1];
		double length = Math.hypot(deltaX, deltaY);
		RopeBody body = new RopeBody();
		body.startX = state[0];
		body.startY = state[1];
		body.dirX = deltaX / length;
		body.dirY = deltaY / length;
		body.normalX = state[4];
		body.normalY = state[5];
		body.length = length;
		body.width = state[6];
		body.sagRange = Math.max(28.0, Math.min(72.0, length * 0.42));
		body.endWidth = body.sagRange * TAPER_RATIO;
		body.strokeScale = state[7];
		buildMesh(body);
		return body;
	}

	/**
	 * Each cross-section of the main grid runs from the line at height sagRange out across the
	 * width, falling to endWidth, then straight down to height 0. Two end caps fill the face under
	 * the first and last cross-sections down to height 0.
	 */
	private static void buildMesh(RopeBody body)
	{
		// Example: length 100, width 35 and endWidth 23.1 give spanSlices 5, inRibs 3 and outRibs
		// 3 (round(1.925) is 2, raised to 3), so crossRibs 6, spanCount 6 and rimCount 7.
		int spanSlices = Math.max(5, Math.min(10, (int) Math.round(body.length / 20.0)));
		int inRibs = Math.max(3, Math.min(5, (int) Math.round(body.width / 12.0)));
		int outRibs = Math.max(3, Math.min(5, (int) Math.round(body.endWidth / 12.0)));
		int crossRibs = inRibs + outRibs;
		int spanCount = spanSlices + 1;
		int rimCount = crossRibs + 1;
		int[][] row = (int[][]) Array.newInstance(int.class, spanCount, rimCount);
		int[][][] cap = (int[][][]) Array.newInstance(int.class, 2, inRibs + 1, outRibs + 1);
		// Each cap adds inRibs times outRibs nodes of its own, because its slice 0 and rib inRibs
		// reuse main-grid nodes. The example gets 42 + 18 = 60 vertices, and index ends exactly at
		// vertices.
		int vertices = spanCount * rimCount + inRibs * 2 * outRibs;
		body.posX = new double[vertices];
		body.posY = new double[vertices];
		body.posZ = new double[vertices];
		body.restX = new double[vertices];
		body.restY = new double[vertices];
		body.restZ = new double[vertices];
		body.pinned = new boolean[vertices];
		int index = 0;

		for (int span = 0; span <= spanSlices; span++)
		{
			for (int rib = 0; rib < rimCount; rib++)
			{
				double along = body.length * span / spanSlices;
				double across;
				double height;

				if (rib <= inRibs)
				{
					across = body.width * rib / inRibs;
					// Height falls linearly from sagRange at rib 0 to endWidth at rib inRibs.
					height = body.sagRange - (body.sagRange - body.endWidth) * rib / inRibs;
				}
				else
				{
					double u = (double) (rib - inRibs) / outRibs;
					across = body.width;
					// Outer ribs stay at full width and drop linearly to height 0 at rib
					// crossRibs.
					height = body.endWidth * (1.0 - u);
				}

				// The line itself (rib 0) and the ground edge (last rib) are pinned, so step never
				// moves them.
				boolean pinned = rib == 0 || rib == crossRibs;
				setNode(body, index, along, across, height, pinned);
				row[span][rib] = index++;
			}
		}

		for (int side = 0; side < 2; side++)
		{
			int end = side == 0 ? 0 : spanSlices;

			for (int rib = 0; rib <= inRibs; rib++)
			{
				for (int slice = 0; slice <= outRibs; slice++)
				{
					// Slice 0 reuses the end cross-section's inner ribs and rib inRibs reuses its
					// outer ribs, which stitches the cap to the main grid without duplicate
					// vertices.
					if (slice == 0)
					{
						cap[side][rib][slice] = row[end][rib];
					}
					else if (rib == inRibs)
					{
						cap[side][rib][slice] = row[end][inRibs + slice];
					}
					else
					{
						double across = body.width * rib / inRibs;
						// The cap's own nodes scale the rib's profile height down to 0 at the last
						// slice. Rib 0, under the line's end, and the last slice, on the ground,
						// are pinned.
						double height = (body.sagRange - (body.sagRange - body.endWidth) * rib / inRibs) * (1.0 - (double) slice / outRibs);
						double along = side == 0 ? 0.0 : body.length;
						boolean pinned = rib == 0 || slice == outRibs;
						setNode(body, index, along, across, height, pinned);
						cap[side][rib][slice] = index++;
					}
				}
			}
		}

		// Previous positions equal current ones, so every vertex starts with zero Verlet velocity.
		body.prevX = body.posX.clone();
		body.prevY = body.posY.clone();
		body.prevZ = body.posZ.clone();
		body.screenX = new double[body.posX.length];
		body.screenY = new double[body.posX.length];
		Set<Long> seen = new HashSet<>();
		List<int[]> edges = new ArrayList<>();
		List<int[]> quads = new ArrayList<>();

		for (int span = 0; span <= spanSlices; span++)
		{
			for (int rib = 0; rib < rimCount; rib++)
			{
				// Edges join neighbours along and across the grid; each quad lists a cell's four
				// corners in order around it.
				if (span < spanSlices) addEdge(body, seen, edges, row[span][rib], row[span + 1][rib]);
				if (rib + 1 < rimCount) addEdge(body, seen, edges, row[span][rib], row[span][rib + 1]);
				if (span < spanSlices && rib + 1 < rimCount) quads.add(new int[]{row[span][rib], row[span + 1][rib], row[span + 1][rib + 1], row[span][rib + 1]});
			}
		}

		// Cap edges on slice 0 and on rib inRibs join shared nodes that the main grid already
		// links; addEdge drops those repeats, so each pair is constrained once.
		for (int side = 0; side < 2; side++)
		{
			for (int rib = 0; rib <= inRibs; rib++)
			{
				for (int slice = 0; slice <= outRibs; slice++)
				{
					if (rib < inRibs) addEdge(body, seen, edges, cap[side][rib][slice], cap[side][rib + 1][slice]);
					if (slice < outRibs) addEdge(body, seen, edges, cap[side][rib][slice], cap[side][rib][slice + 1]);
					if (rib < inRibs && slice < outRibs) quads.add(new int[]{cap[side][rib][slice], cap[side][rib + 1][slice], cap[side][rib + 1][slice + 1], cap[side][rib][slice + 1]});
				}
			}
		}

		body.edgeA = new int[edges.size()];
		body.edgeB = new int[edges.size()];
		body.edgeRest = new double[edges.size()];

		for (int edge = 0; edge < edges.size(); edge++)
		{
			int a = edges.get(edge)[0];
			int b = edges.get(edge)[1];
			body.edgeA[edge] = a;
			body.edgeB[edge] = b;
			// Rest length gets 3% slack, so nodes 20 apart get 20.6. step corrects only edges
			// longer than this, so edges resist stretching but not compression.
			body.edgeRest[edge] = 1.03 * Math.sqrt(square(body.restX[a] - body.restX[b]) + square(body.restY[a] - body.restY[b]) + square(body.restZ[a] - body.restZ[b]));
		}

		// Strips are the polylines drawn as the weave: one per cross-section, one per rib along
		// the length, and each cap's interior slices and ribs. A cap's slice 0 and rib inRibs lie
		// on its end cross-section strip; its rib 0 and last slice are not drawn.
		List<int[]> strips = new ArrayList<>();

		for (int span = 0; span <= spanSlices; span++)
		{
			strips.add(row[span].clone());
		}

		for (int rib = 0; rib < rimCount; rib++)
		{
			int[] strip = new int[spanCount];
			for (int span = 0; span <= spanSlices; span++)
				strip[span] = row[span][rib];
			strips.add(strip);
		}

		for (int side = 0; side < 2; side++)
		{
			for (int slice = 1; slice < outRibs; slice++)
			{
				int[] strip = new int[inRibs + 1];
				for (int rib = 0; rib <= inRibs; rib++)
					strip[rib] = cap[side][rib][slice];
				strips.add(strip);
			}

			for (int rib = 1; rib < inRibs; rib++)
			{
				int[] strip = new int[outRibs + 1];
				for (int slice = 0; slice <= outRibs; slice++)
					strip[slice] = cap[side][rib][slice];
				strips.add(strip);
			}
		}

		body.strips = strips.toArray(new int[0][]);
		body.quadIndices = new int[quads.size() * 4];

		for (int face = 0; face < quads.size(); face++)
		{
			System.arraycopy(quads.get(face), 0, body.quadIndices, face * 4, 4);
		}

		// Bounds come from rest positions padded by 20, not current ones; overlaps and the disc
		// test in step both use them.
		body.minX = Double.MAX_VALUE;
		body.minY = Double.MAX_VALUE;
		body.maxX = -Double.MAX_VALUE;
		body.maxY = -Double.MAX_VALUE;

		for (int i = 0; i < vertices; i++)
		{
			body.minX = Math.min(body.minX, body.restX[i] - 20.0);
			body.maxX = Math.max(body.maxX, body.restX[i] + 20.0);
			body.minY = Math.min(body.minY, body.restY[i] - 20.0);
			body.maxY = Math.max(body.maxY, body.restY[i] + 20.0);
		}
	}

	private static void setNode(RopeBody body, int index, double along, double across, double height, boolean pinned)
	{
		// Position is start + dir*along + normal*across, and z is height; rest and current
		// position get the same values.
		body.restX[index] = body.posX[index] = body.startX + body.dirX * along + body.normalX * across;
		body.restY[index] = body.posY[index] = body.startY + body.dirY * along + body.normalY * across;
		body.restZ[index] = body.posZ[index] = height;
		body.pinned[index] = pinned;
	}

	private static void addEdge(RopeBody body, Set<Long> seen, List<int[]> edges, int a, int b)
	{
		if (a == b)
			return;
		// Keys each unordered pair once, with the smaller index in the high 32 bits; self-loops
		// return before this.
		long key = a < b ? ((long) a << 32) | (long) b : ((long) b << 32) | (long) a;
		if (!seen.add(key))
			return;

		if (body.pinned[a] && body.pinned[b])
			edges.add(new int[]{a, b});
		else
			edges.add(new int[]{a, b});
	}

	/**
	 * Pinned vertices are skipped in every phase: motion, disc contact and the constraint passes.
	 */
	private void step(List<PhysicsBody> discs, double dt)
	{
		final double damping = 0.94;
		final double settle = 0.025;
		final double buoyancy = 0.035;

		for (RopeBody body : bodies)
		{
			int vertices = body.posX.length;

			for (int i = 0; i < vertices; i++)
			{
				if (body.pinned[i])
					continue;

				double velocityX = (body.posX[i] - body.prevX[i]) * damping;
				double velocityY = (body.posY[i] - body.prevY[i]) * damping;
				double velocityZ = (body.posZ[i] - body.prevZ[i]) * damping;
				body.prevX[i] = body.posX[i];
				body.prevY[i] = body.posY[i];
				body.prevZ[i] = body.posZ[i];
				// Each step keeps 94% of the last step's motion and closes 2.5% of the gap to
				// rest; z also drops by 0.035 and is clamped at 0.
				body.posX[i] += velocityX + (body.restX[i] - body.posX[i]) * settle;
				body.posY[i] += velocityY + (body.restY[i] - body.posY[i]) * settle;
				body.posZ[i] += velocityZ + (body.restZ[i] - body.posZ[i]) * settle - buoyancy;
				if (body.posZ[i] < 0.0) body.posZ[i] = 0.0;
			}

			// Only moving discs (invMass not 0) with positive radius act. dt predicts the disc's
			// next centre, and a body whose padded rest bounds miss that point is skipped.
			for (int discIndex = 0; discIndex < discs.size(); discIndex++)
			{
				PhysicsBody disc = discs.get(discIndex);
				if (disc.invMass == 0 || disc.radius <= 0.0)
					continue;

				double lift = disc.radius;
				double nextX = disc.x + disc.vx * dt;
				double nextY = disc.y + disc.vy * dt;
				if (nextX < body.minX || nextX > body.maxX || nextY < body.minY || nextY > body.maxY)
					continue;

				// The disc acts as a sphere centred at height radius: vertices within contact
				// (radius + 3) are pushed out, and vertices within halo (contact + 7) ahead of a
				// moving disc are dragged along.
				double contact = disc.radius + 3.0;
				double halo = contact + 7.0;
				double speed = Math.hypot(disc.vx, disc.vy);

				for (int i = 0; i < vertices; i++)
				{
					if (body.pinned[i])
						continue;

					double deltaX = body.posX[i] - nextX;
					double deltaY = body.posY[i] - nextY;
					double deltaZ = body.posZ[i] - lift;
					double distanceSquared = deltaX * deltaX + deltaY * deltaY + deltaZ * deltaZ;
					if (distanceSquared >= halo * halo)
						continue;

					double distance = Math.sqrt(distanceSquared);

					if (speed > 0.05 && disc.vx * deltaX + disc.vy * deltaY > 0.0)
					{
						// The drag factor grows from 0 at the halo edge to 1.1 at contact.
						// Example: radius 10 gives contact 13 and halo 20; a vertex 16 away moves
						// by the velocity times min(1, 4/7)*1.1, about 0.63.
						double drag = Math.min(1.0, (halo - distance) / 7.0) * 1.1;
						body.posX[i] += disc.vx * drag;
						body.posY[i] += disc.vy * drag;
					}

					if (distance < contact && distance > 1e-6)
					{
						// The push uses the offset measured before any drag and stretches it to
						// the contact length: at distance 10 with contact 13, push is 0.3, so
						// without drag the vertex ends 13 from the centre. The 1e-6 guard avoids
						// dividing by zero.
						double push = (contact - distance) / distance;
						body.posX[i] += deltaX * push;
						body.posY[i] += deltaY * push;
						body.posZ[i] += deltaZ * push;
						if (body.posZ[i] < 0.0) body.posZ[i] = 0.0;
					}
				}
			}

			// Each pass reads positions already corrected earlier in the same pass, so edge order
			// affects the result.
			for (int iteration = 0; iteration < 4; iteration++)
			{
				for (int edge = 0; edge < body.edgeA.length; edge++)
				{
					int a = body.edgeA[edge];
					int b = body.edgeB[edge];
					double deltaX = body.posX[b] - body.posX[a];
					double deltaY = body.posY[b] - body.posY[a];
					double deltaZ = body.posZ[b] - body.posZ[a];
					double distance = Math.sqrt(deltaX * deltaX + deltaY * deltaY + deltaZ * deltaZ);

					if (distance <= body.edgeRest[edge] || distance < 1e-6)
						continue;

					double correction = (distance - body.edgeRest[edge]) / distance;
					boolean pinnedA = body.pinned[a];
					boolean pinnedB = body.pinned[b];
					if (pinnedA && pinnedB)
						continue;

					// Two free ends each move half of the excess toward each other; a pinned end
					// moves none and the other end moves all of it. Example: rest 20.6 and
					// distance 24 give correction 3.4/24, and the edge ends 20.6 long.
					double shareA = pinnedA ? 0.0 : pinnedB ? 1.0 : 0.5;
					double shareB = pinnedB ? 0.0 : pinnedA ? 1.0 : 0.5;
					body.posX[a] += deltaX * correction * shareA;
					body.posY[a] += deltaY * correction * shareA;
					body.posZ[a] += deltaZ * correction * shareA;
					body.posX[b] -= deltaX * correction * shareB;
					body.posY[b] -= deltaY * correction * shareB;
					body.posZ[b] -= deltaZ * correction * shareB;
				}
			}
		}
	}

	private double shadowX(double x, double height, double cameraX)
	{
		// Moves x away from cameraX in proportion to height; a point at height 0 stays put.
		return x + (x - cameraX) * height * WIND_FACTOR;
	}

	private double shadowY(double y, double height, double cameraY)
	{
		// Same camera term as shadowX, plus an upward shift of 0.55 per unit of height, so a
		// vertex at height 40 is drawn 22 units higher.
		return y - TAPER_RATIO * height + (y - cameraY) * height * WIND_FACTOR;
	}

	private static double square(double value)
	{
		return value * value;
	}

	private Color toColor(int color, int alpha)
	{
		// Splits 0xRRGGBB into channels. Grayscale keeps 30% of each channel plus 70% of Rec. 709
		// luma, and since those weights sum to 1 the result stays within 0..255.
		int redValue = (color >> 16) & 0xFF;
		int greenValue = (color >> 8) & 0xFF;
		int blueValue = color & 0xFF;

		if (grayscale)
		{
			final double colorfulness = 0.3;
			double luma = 0.2126 * redValue + 0.7152 * greenValue + 0.0722 * blueValue;
			double gray = luma * 0.7;
			redValue = (int) Math.round(redValue * colorfulness + gray);
			greenValue = (int) Math.round(greenValue * colorfulness + gray);
			blueValue = (int) Math.round(blueValue * colorfulness + gray);
		}

		return new Color(redValue, greenValue, blueValue, alpha);
	}

	void draw(CanvasGraphics graphics, double cameraX, double cameraY, double leftSkip, double topSkip, double rightSkip, double bottomSkip)
	{
		// Passing no raster makes drawClipped stroke everything through graphics.
		drawClipped(graphics, cameraX, cameraY, leftSkip, topSkip, rightSkip, bottomSkip, null, 0, 0);
	}

	void drawShadow(CanvasGraphics graphics, double leftSkip, double topSkip, double rightSkip, double bottomSkip)
	{
		// Passing no raster makes drawShadowClipped stroke everything through graphics.
		drawShadowClipped(graphics, leftSkip, topSkip, rightSkip, bottomSkip, null, 0, 0);
	}

	/**
	 * Draws the rope shadows; when a raster is given and the transform allows it, the strokes are
	 * rasterised directly into it within the clip.
	 */
	void drawShadowClipped(CanvasGraphics graphics, double leftSkip, double topSkip, double rightSkip, double bottomSkip, int[] raster, int width, int height)
	{
		if (!enabled || bodies.length == 0)
			return;

		int[] clip = null;
		if (raster != null)
		{
			// computeClip returns null for a transform it cannot handle, and the vector branch
			// below then runs even though a raster was given.
			clip = computeClip(graphics, width, height);
		}

		// Saved here and restored after the loop, because the vector branch replaces the stroke
		// for each body.
		ShapeTransform savedTransform = graphics.getStroke();

		for (RopeBody body : bodies)
		{
			if (!overlaps(body, leftSkip, topSkip, rightSkip, bottomSkip))
				continue;

			double startX = body.startX;
			double startY = body.startY;
			double endX = startX + body.dirX * body.length;
			double endY = startY + body.dirY * body.length;
			// The outline runs from the start out to a point offset by sagRange along the normal
			// plus a fixed bias toward positive x and y, across to the matching point at the end,
			// and back to the end.
			double outX = startX + (0.12 + 0.45 * body.normalX) * body.sagRange;
			double outY = startY + (0.20 + 0.45 * body.normalY) * body.sagRange;
			double outEndX = endX + (0.12 + 0.45 * body.normalX) * body.sagRange;
			double outEndY = endY + (0.20 + 0.45 * body.normalY) * body.sagRange;

			if (clip != null)
			{
				AffineTransform transform = graphics.getTransform();
				int count = fillQuad(transform, startX, startY, outX, outY, outEndX, outEndY, endX, endY);
				double shadowWidth = body.strokeScale * 1.7;
				// toColor keeps grayscale mode consistent with the vector branch; the alpha byte
				// is masked off because drawBlurredStroke takes alpha separately.
				int shadowColor = toColor(0x000000, 255).getRawValue() & 0xFFFFFF;
				drawBlurredStroke(raster, width, scratchX, scratchY, count, shadowWidth * transform.getScaleX(), shadowColor, 46, clip[0], clip[1], clip[2], clip[3]);
				continue;
			}

			graphics.setColor(toColor(0x000000, 46));
			graphics.setStroke(new DashedStroke((float) (body.strokeScale * 1.7), 1, 1));
			shadowPath.reset();
			shadowPath.moveTo(startX, startY);
			shadowPath.lineTo(outX, outY);
			shadowPath.lineTo(outEndX, outEndY);
			shadowPath.lineTo(endX, endY);
			graphics.draw(shadowPath);
		}

		graphics.setStroke(savedTransform);
	}

	/**
	 * Each visible body gets three layers: its ground footprint outline, a weave of strips through
	 * projected vertices, and a frame from each end up to its projected top, dark underneath and
	 * bright on top.
	 */
	void drawClipped(CanvasGraphics graphics, double cameraX, double cameraY, double leftSkip, double topSkip, double rightSkip, double bottomSkip, int[] raster, int width, int height)
	{
		if (!enabled || bodies.length == 0)
			return;

		ShapeTransform savedTransform = graphics.getStroke();
		AffineTransform transform = graphics.getTransform();
		int[] clip = (raster == null) ? null : computeClip(graphics, width, height);
		boolean clipped = clip != null;

		for (RopeBody body : bodies)
		{
			if (!overlaps(body, leftSkip, topSkip, rightSkip, bottomSkip))
				continue;

			// Projects every vertex once per draw into screenX and screenY, which both weave
			// branches read.
			for (int i = 0; i < body.posX.length; i++)
			{
				body.screenX[i] = shadowX(body.posX[i], body.posZ[i], cameraX);
				body.screenY[i] = shadowY(body.posY[i], body.posZ[i], cameraY);
			}

			double startX = body.startX;
			double startY = body.startY;
			double endX = startX + body.dirX * body.length;
			double endY = startY + body.dirY * body.length;
			double sideX = body.normalX * body.width;
			double sideY = body.normalY * body.width;

			if (clipped)
			{
				// Footprint quad: from the start, out by width along the normal, across to the
				// end, and back to the end point.
				int count = fillQuad(transform, startX, startY, startX + sideX, startY + sideY, endX + sideX, endY + sideY, endX, endY);
				double border = thickStroke.getWidth();
				int borderColor = toColor(0x00E8E8E8, 255).getRawValue() & 0xFFFFFF;
				drawBlurredStroke(raster, width, scratchX, scratchY, count, border * transform.getScaleX(), borderColor, 140, clip[0], clip[1], clip[2], clip[3]);
			}
			else
			{
				graphics.setStroke(thickStroke);
				graphics.setColor(toColor(0x00E8E8E8, 140));
				shadowPath.reset();
				shadowPath.moveTo(startX, startY);
				shadowPath.lineTo(startX + sideX, startY + sideY);
				shadowPath.lineTo(endX + sideX, endY + sideY);
				shadowPath.lineTo(endX, endY);
				graphics.draw(shadowPath);
			}

			if (clipped)
			{
				double moveX = transform.getTranslateX();
				double moveY = transform.getTranslateY();
				double scaleX = transform.getScaleX();
				double scaleY = transform.getScaleY();
				// computeClip allows only equal scales, so this is the thin stroke width times the
				// scale.
				double weave = thinStroke.getWidth() * Math.sqrt(scaleX * scaleY);
				int weaveColor = toColor(0x00FFFFFF, 255).getRawValue() & 0xFFFFFF;

				for (int[] strip : body.strips)
				{
					for (int i = 1; i < strip.length; i++)
					{
						int a = strip[i - 1];
						int b = strip[i];
						double fromX = moveX + body.screenX[a] * scaleX;
						double fromY = moveY + body.screenY[a] * scaleY;
						double toX = moveX + body.screenX[b] * scaleX;
						double toY = moveY + body.screenY[b] * scaleY;
						// All but a strip's last segment leave out their final major-axis pixel,
						// so the joint pixel shared with the next segment is blended once.
						drawAntialiasedLine(raster, width, fromX, fromY, toX, toY, weave, weaveColor, 150, i < strip.length - 1, clip[0], clip[1], clip[2], clip[3]);
					}
				}
			}
			else
			{
				shadowPath.reset();

				// All strips go into one path and are stroked in a single call.
				for (int[] strip : body.strips)
				{
					shadowPath.moveTo(body.screenX[strip[0]], body.screenY[strip[0]]);
					for (int i = 1; i < strip.length; i++)
						shadowPath.lineTo(body.screenX[strip[i]], body.screenY[strip[i]]);
				}

				graphics.setStroke(thinStroke);
				graphics.setColor(toColor(0x00FFFFFF, 150));
				graphics.draw(shadowPath);
			}

			// The top of each end is projected at height sagRange, the rest height of rib 0.
			double outerStartX = shadowX(startX, body.sagRange, cameraX);
			double outerStartY = shadowY(startY, body.sagRange, cameraY);
			double outerEndX = shadowX(endX, body.sagRange, cameraX);
			double outerEndY = shadowY(endY, body.sagRange, cameraY);
			float strokePixels = (float) (body.strokeScale * 1.6);

			if (clipped)
			{
				int count = fillQuad(transform, startX, startY, outerStartX, outerStartY, outerEndX, outerEndY, endX, endY);
				double scale = transform.getScaleX();
				int darkColor = toColor(0x0030363C, 255).getRawValue() & 0xFFFFFF;
				int brightColor = toColor(0x00F2F2F2, 255).getRawValue() & 0xFFFFFF;
				// The dark stroke is 1.5 wider and drawn first, so the bright stroke over it
				// leaves a dark rim 0.75 wide on each side.
				drawBlurredStroke(raster, width, scratchX, scratchY, count, (strokePixels + 1.5) * scale, darkColor, 255, clip[0], clip[1], clip[2], clip[3]);
				drawBlurredStroke(raster, width, scratchX, scratchY, count, strokePixels * scale, brightColor, 255, clip[0], clip[1], clip[2], clip[3]);
			}
			else
			{
				shadowPath.reset();
				shadowPath.moveTo(startX, startY);
				shadowPath.lineTo(outerStartX, outerStartY);
				shadowPath.lineTo(outerEndX, outerEndY);
				shadowPath.lineTo(endX, endY);
				graphics.setStroke(new DashedStroke(strokePixels + 1.5f, 1, 1));
				graphics.setColor(toColor(0x0030363C, 255));
				graphics.draw(shadowPath);
				graphics.setStroke(new DashedStroke(strokePixels, 1, 1));
				graphics.setColor(toColor(0x00F2F2F2, 255));
				graphics.draw(shadowPath);
			}
		}

		graphics.setStroke(savedTransform);
	}

	/** Clip rectangle {x0,y0,x1,y1} in destination pixels, or null when screen rasterisation does not apply. */
	private static int[] computeClip(CanvasGraphics graphics, int width, int height)
	{
		AffineTransform transform = graphics.getTransform();
		// Only a transform with no shear and one positive scale on both axes can be applied as
		// scale plus translate by fillQuad and the weave code.
		if (transform.getShearX() != 0 || transform.getShearY() != 0 || transform.getScaleX() <= 0 || Math.abs(transform.getScaleX() - transform.getScaleY()) > 1e-9)
		{
			return null;
		}

		// Clip bounds are read under the identity transform so they come back in device pixels,
		// then the caller's transform is put back.
		graphics.setTransform(new AffineTransform());
		Rectangle surface = graphics.getClipBounds();
		graphics.setTransform(transform);

		// With no clip the whole raster is used; right and bottom in the result are exclusive.
		int left = 0;
		int top = 0;
		if (surface != null)
		{
			left = Math.max(0, surface.x);
			top = Math.max(0, surface.y);
			width = Math.min(width, surface.x + surface.width);
			height = Math.min(height, surface.y + surface.height);
		}

		// An empty intersection returns null, so callers fall back to vector drawing.
		if (width <= left || height <= top)
		{
			return null;
		}

		return new int[]{left, top, width, height};
	}

	/** Transforms the four corner points into the scratch arrays; returns the number of points written. */
	private int fillQuad(AffineTransform transform, double aX, double aY, double bX, double bY, double cX, double cY, double dX, double dY)
	{
		// Applies only scale and translation, which computeClip has checked is all the transform
		// holds.
		double scaleX = transform.getScaleX();
		double scaleY = transform.getScaleY();
		double moveX = transform.getTranslateX();
		double moveY = transform.getTranslateY();
		scratchX[0] = moveX + aX * scaleX;
		scratchY[0] = moveY + aY * scaleY;
		scratchX[1] = moveX + bX * scaleX;
		scratchY[1] = moveY + bY * scaleY;
		scratchX[2] = moveX + cX * scaleX;
		scratchY[2] = moveY + cY * scaleY;
		scratchX[3] = moveX + dX * scaleX;
		scratchY[3] = moveY + dY * scaleY;
		return 4;
	}

	/**
	 * Fills a round-capped polyline stroke into a float coverage buffer using per-pixel
	 * distance-to-segment coverage, then composites with source-over at the given uniform alpha.
	 * Touches only dirty spans.
	 */
	static void drawBlurredStroke(int[] raster, int width, double[] px, double[] py, int count, double strokeWidth, int rgb, int maxAlpha, int clipX0, int clipY0, int clipX1, int clipY1)
	{
		// Fewer than two points, or zero alpha, draws nothing.
		if (count < 2 || maxAlpha <= 0)
		{
			return;
		}

		double radius = strokeWidth / 2.0;
		double bx0 = Double.MAX_VALUE;
		double by0 = Double.MAX_VALUE;
		double bx1 = -Double.MAX_VALUE;
		double by1 = -Double.MAX_VALUE;

		for (int i = 0; i < count; i++)
		{
			bx0 = Math.min(bx0, px[i]);
			by0 = Math.min(by0, py[i]);
			bx1 = Math.max(bx1, px[i]);
			by1 = Math.max(by1, py[i]);
		}

		// The work box is the point bounds padded by radius + 1 and clipped; right and bottom are
		// exclusive.
		int minX = Math.max(clipX0, (int) Math.floor(bx0 - radius - 1));
		int minY = Math.max(clipY0, (int) Math.floor(by0 - radius - 1));
		int maxX = Math.min(clipX1, (int) Math.ceil(bx1 + radius + 1));
		int maxY = Math.min(clipY1, (int) Math.ceil(by1 + radius + 1));

		if (maxX <= minX || maxY <= minY)
		{
			return;
		}

		int boxWidth = maxX - minX;
		int boxHeight = maxY - minY;
		// Buffers are indexed by row * boxWidth + x - minX. Coverage must be all zero on entry:
		// every written cell lies inside its row's span, and the compositing loop clears each cell
		// it visits.
		ScratchBuffers scratch = scratchPool.get();
		scratch.ensureCapacity(boxWidth * boxHeight, boxHeight);
		float[] coverage = scratch.coverage;
		int[] spanMin = scratch.spanStart;
		int[] spanMax = scratch.spanEnd;

		for (int row = 0; row < boxHeight; row++)
		{
			spanMin[row] = Integer.MAX_VALUE;
			spanMax[row] = Integer.MIN_VALUE;
		}

		double reach = radius + 0.5; // full coverage inside, linear falloff across the last pixel
		// Example: strokeWidth 3 gives radius 1.5 and reach 2, so a pixel centre 1.7 from the
		// segment gets coverage 0.3, and any within 1 gets full coverage.
		double reachSq = reach * reach;
		double pad = radius + 1.0;

		for (int segment = 0; segment + 1 < count; segment++)
		{
			double x0 = px[segment];
			double y0 = py[segment];
			double sdx = px[segment + 1] - x0;
			double sdy = py[segment + 1] - y0;
			double lenSq = sdx * sdx + sdy * sdy;
			// A zero-length segment gets invLenSq 0, so along stays 0 and coverage is measured
			// from its start point, which gives a round dot.
			double invLenSq = lenSq > 1e-12 ? 1.0 / lenSq : 0.0;
			int span0 = Math.max(minY, (int) Math.floor(Math.min(y0, y0 + sdy) - pad));
			int span1 = Math.min(maxY, (int) Math.ceil(Math.max(y0, y0 + sdy) + pad));

			// For each row, the part of the segment within pad of the row centre is found by
			// solving for t in [0, 1], and only x within pad of that part is scanned. A horizontal
			// segment counts whole when the row is within pad, otherwise not at all.
			for (int y = span0; y < span1; y++)
			{
				double fy = y + 0.5 - y0;
				double tEnter;
				double tExit;
				if (Math.abs(sdy) > 1e-9)
				{
					tEnter = (fy - pad) / sdy;
					tExit = (fy + pad) / sdy;
					if (tEnter > tExit)
					{
						double swap = tEnter;
						tEnter = tExit;
						tExit = swap;
					}
					tEnter = Math.max(0.0, tEnter);
					tExit = Math.min(1.0, tExit);
					if (tEnter > tExit)
					{
						continue;
					}
				}
				else if (Math.abs(fy) > pad)
				{
					continue;
				}
				else
				{
					tEnter = 0.0;
					tExit = 1.0;
				}
				double ax = x0 + tEnter * sdx;
				double ex = x0 + tExit * sdx;
				int left = Math.max(minX, (int) Math.floor(Math.min(ax, ex) - pad));
				int right = Math.min(maxX, (int) Math.ceil(Math.max(ax, ex) + pad));
				if (right > left)
				{
					int base = (y - minY) * boxWidth - minX;
					if (left < spanMin[y - minY]) spanMin[y - minY] = left;
					if (right > spanMax[y - minY]) spanMax[y - minY] = right;
					for (int x = left; x < right; x++)
					{
						double fx = x + 0.5 - x0;
						// Clamping the projection to the segment gives round caps at both ends.
						double along = (fx * sdx + fy * sdy) * invLenSq;
						if (along < 0.0) along = 0.0;
						else if (along > 1.0) along = 1.0;
						double deltaX = fx - along * sdx;
						double deltaY = fy - along * sdy;
						double distanceSq = deltaX * deltaX + deltaY * deltaY;
						if (distanceSq >= reachSq)
						{
							continue;
						}
						float value = (float) (reach - Math.sqrt(distanceSq));
						if (value > 1.0f) value = 1.0f;
						int index = base + x;
						// Keeps the maximum over segments instead of a sum, so overlapping joints
						// are not darkened twice.
						if (value > coverage[index]) coverage[index] = value;
					}
				}
			}
		}

		int srcR = (rgb >> 16) & 0xFF;
		int srcG = (rgb >> 8) & 0xFF;
		int srcB = rgb & 0xFF;

		for (int row = 0; row < boxHeight; row++)
		{
			int first = spanMin[row];
			int last = spanMax[row];
			// A row with no touched pixels keeps its reset span and is skipped.
			if (last <= first)
				continue;
			int base = row * boxWidth - minX;
			int destRow = (row + minY) * width;
			for (int x = first; x < last; x++)
			{
				int index = base + x;
				float value = coverage[index];
				if (value <= 0.0f)
					continue;
				// Cleared as it is read, which keeps the buffer zero for the next call.
				coverage[index] = 0.0f;
				int alpha = (int) (maxAlpha * value + 0.5);
				if (alpha <= 0)
					continue;
				int destIndex = destRow + x;
				// Full alpha writes the colour outright; otherwise each channel is blended
				// source-over with integer division, so 255 at alpha 128 over 0 gives 128. Results
				// have a zero high byte.
				if (alpha >= 255)
				{
					raster[destIndex] = rgb;
					continue;
				}
				int existing = raster[destIndex];
				int vr = (srcR * alpha + ((existing >> 16) & 0xFF) * (255 - alpha)) / 255;
				int vg = (srcG * alpha + ((existing >> 8) & 0xFF) * (255 - alpha)) / 255;
				int vb = (srcB * alpha + (existing & 0xFF) * (255 - alpha)) / 255;
				raster[destIndex] = (vr << 16) | (vg << 8) | vb;
			}
		}
	}

	/** Anti-aliased line of uniform alpha and custom width using exact per-pixel perpendicular coverage. */
	static void drawAntialiasedLine(int[] raster, int width, double x0, double y0, double x1, double y1, double lineWidth, int rgb, int alpha, boolean openedEnd, int minX, int minY, int maxX, int maxY)
	{
		// Steps one pixel at a time along the axis with the larger extent (major) and covers a
		// span on the other axis (minor).
		boolean steep = Math.abs(y1 - y0) > Math.abs(x1 - x0);
		double major0 = steep ? y0 : x0;
		double major1 = steep ? y1 : x1;
		double minor0 = steep ? x0 : y0;
		double minor1 = steep ? x1 : y1;
		double majorSpan = major1 - major0;
		double slope = majorSpan == 0 ? 0 : (minor1 - minor0) / majorSpan;
		// Half of the minor-axis span for a line of perpendicular width lineWidth: at slope 1 and
		// width 1 the whole span is about 1.41 pixels.
		double half = lineWidth * Math.sqrt(1 + slope * slope) / 2.0;
		int start = (int) Math.floor(major0);
		int end = (int) Math.floor(major1);
		int step = end >= start ? 1 : -1;
		// Pixels from floor(major0) to floor(major1) inclusive, minus the last one when openedEnd
		// is true.
		int count = Math.abs(end - start) + (openedEnd ? 0 : 1);
		int srcR = (rgb >> 16) & 0xFF;
		int srcG = (rgb >> 8) & 0xFF;
		int srcB = rgb & 0xFF;
		// crossMin and crossMax bound the major axis, and minorMin and minorMax the minor axis,
		// each from the matching clip side.
		int crossMin = steep ? minY : minX;
		int crossMax = steep ? maxY : maxX;
		int minorMin = steep ? minX : minY;
		int minorMax = steep ? maxX : maxY;

		for (int i = 0; i < count; i++)
		{
			int major = start + i * step;
			if (major < crossMin || major >= crossMax)
				continue;
			double minorCenter = minor0 + (major + 0.5 - major0) * slope;
			double left = minorCenter - half;
			double right = minorCenter + half;
			int firstMinor = Math.max(minorMin, (int) Math.floor(left));
			int lastMinor = Math.min(minorMax - 1, (int) Math.floor(right));
			for (int minor = firstMinor; minor <= lastMinor; minor++)
			{
				// Coverage is how much of this pixel's minor interval the span covers: a span of
				// 2.3..3.7 gives 0.7 to pixel 2 and 0.7 to pixel 3.
				double coverage = Math.min(right, minor + 1) - Math.max(left, minor);
				if (coverage <= 0)
					continue;
				if (coverage > 1)
					coverage = 1;
				int coverageAlpha = (int) (alpha * coverage + 0.5);
				if (coverageAlpha <= 0)
					continue;
				// Steep lines step over rows, so major is then y.
				int index = steep ? major * width + minor : minor * width + major;
				int existing = raster[index];
				int vr = (srcR * coverageAlpha + ((existing >> 16) & 0xFF) * (255 - coverageAlpha)) / 255;
				int vg = (srcG * coverageAlpha + ((existing >> 8) & 0xFF) * (255 - coverageAlpha)) / 255;
				int vb = (srcB * coverageAlpha + (existing & 0xFF) * (255 - coverageAlpha)) / 255;
				raster[index] = (vr << 16) | (vg << 8) | vb;
			}
		}
	}

	/**
	 * Arrays only grow; new arrays start zeroed, which drawBlurredStroke relies on for coverage.
	 */
	private static final class ScratchBuffers
	{
		float[] coverage = new float[0];
		int[] spanStart = new int[0];
		int[] spanEnd = new int[0];

		void ensureCapacity(int cells, int rows)
		{
			if (coverage.length < cells)
				coverage = new float[cells];
			// The span arrays are replaced together, so both always have the same length.
			if (spanStart.length < rows)
			{
				spanStart = new int[rows];
				spanEnd = new int[rows];
			}
		}
	}

	/**
	 * All per-vertex arrays share the vertex index that buildMesh assigns.
	 */
	private static final class RopeBody
	{
		/**
		 * Rest bounds padded by 20 in x and y.
		 */
		double minX;
		double minY;
		double maxX;
		double maxY;
		/**
		 * Start point, unit direction toward the end, and unit normal toward the width side.
		 */
		double startX;
		double startY;
		double dirX;
		double dirY;
		double normalX;
		double normalY;
		double length;
		/**
		 * Distance the footprint extends along the normal.
		 */
		double width;
		/**
		 * Rest height of rib 0; also sets the projected height of the frame top.
		 */
		double sagRange;
		/**
		 * Height at which a cross-section reaches full width.
		 */
		double endWidth;
		/**
		 * Base width for the frame and shadow strokes, taken from a nearby fixed disc's radius.
		 */
		double strokeScale = 4;
		int color = 0xFFFFFF;
		/**
		 * Current, previous-step and rest positions; z is height, and previous minus current gives
		 * the Verlet velocity.
		 */
		double[] posX;
		double[] posY;
		double[] posZ;
		double[] prevX;
		double[] prevY;
		double[] prevZ;
		double[] restX;
		double[] restY;
		double[] restZ;
		/**
		 * Pinned vertices keep their rest position.
		 */
		boolean[] pinned;
		/**
		 * Parallel arrays: edge i joins edgeA[i] and edgeB[i], with a maximum length of
		 * edgeRest[i].
		 */
		int[] edgeA;
		int[] edgeB;
		double[] edgeRest;
		/**
		 * Polylines of vertex indices drawn as the weave.
		 */
		int[][] strips;
		/**
		 * Four vertex indices per grid cell.
		 */
		int[] quadIndices;
		/**
		 * Projected positions that drawClipped fills before drawing.
		 */
		double[] screenX;
		double[] screenY;
	}
}
