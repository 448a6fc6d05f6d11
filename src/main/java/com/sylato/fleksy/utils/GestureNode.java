/*
 * Models one touch pointer as a node in a tree of gestures: it keeps the ordered TouchPoints the
 * pointer passed through and derives start and end position, duration, length and angles from the
 * first and last of them. The constructor records the initial position as the first point and,
 * when given a parent, appends itself to that parent's child list. adoptChildren, takeChildren,
 * unlink and detachFromParent later move nodes between lists. The boolean flags and the phase are
 * plain state that callers set and read; nothing in the class changes them on its own.
 */
package com.sylato.fleksy.utils;

import java.util.ArrayList;
import java.util.List;

import com.sylato.fleksy.api.TouchPoint;
import com.sylato.fleksy.ui.utils.TouchGestureHandler.Direction;

public final class GestureNode
{
	// ===============================================================
	//  Constants
	// ===============================================================

	private static int MODE_NONE;
	private static int MODE_SINGLE = 1;
	private static int MODE_MULTI = 3;

	// ===============================================================
	//  Fields
	// ===============================================================

	private final int index;
	private boolean moving = false;
	private boolean ended = false;
	private boolean locked = false;
	private boolean flagged = false;
	private boolean finished = false;
	private Direction phase = Direction.UNDEFINED;
	private Object tag;

	private GestureNode parent;
	/**
	 * Points are kept in arrival order, and getPoints hands out this same list, so a caller that
	 * edits it changes every start and end value derived below.
	 */
	private final ArrayList<TouchPoint> points;
	/**
	 * Children are appended in creation or adoption order, which is why getTopChild treats the
	 * last entry as the most recently added.
	 */
	private final ArrayList<GestureNode> children;
	
	// ===============================================================
	//  Constructors
	// ===============================================================

	public GestureNode(Object tag, int index, float x, float y, long time, GestureNode parent)
	{
		this.index = index;
		this.tag = tag;
		this.parent = parent;
		this.points = new ArrayList<>();
		this.children = new ArrayList<>();
		// Seeding the list with the constructor's position means a new node already has a start
		// and an end point, both the same one, so its duration starts at zero.
		addPoint(new TouchPoint(0, x, y, time));

		// The child registers itself here, so callers never add it to the parent separately;
		// passing null makes the node a root.
		if(parent != null)
			parent.addChild(this);
	}

	// ===============================================================
	//  Getters / Setters
	// ===============================================================
	
	public int getIndex()						{ return this.index; }
	public Object getTag()						{ return this.tag; }
	public void setTag(Object tag)				{ this.tag = tag; }
	public void setPhase(Direction phase)		{ this.phase = phase; }
	public void finish()						{ this.finished = true; }
	public boolean isFinished()					{ return this.finished; }
	public void setMoving(boolean moving)		{ this.moving = moving; }
	public boolean isMoving()					{ return this.moving; }
	public List<TouchPoint> getPoints()			{ return this.points; }
	public void addPoint(TouchPoint point)		{ this.points.add(point); }
	private boolean isValidIndex(int i)			{ return i < this.points.size() && i >= 0; }
	/**
	 * Out-of-range indexes give null instead of throwing; for an emptied list, getLastPoint asks
	 * for index -1 and gets null.
	 */
	private TouchPoint pointAt(int i)			{ return this.isValidIndex(i) ? this.points.get(i) : null; }
	public TouchPoint getFirstPoint()			{ return this.pointAt(0); }
	public TouchPoint getLastPoint()			{ return this.pointAt(this.points.size() - 1); }
	private void setPoint(int i, TouchPoint point) { if(this.isValidIndex(i)) this.points.set(i, point); }
    /**
     * These helpers map a missing point to -1, so the time and coordinate getters return -1 rather
     * than failing when the point list is empty.
     */
    private static long timeOf(TouchPoint point) { return point != null ? point.getTime() : -1; }
	private static float xOf(TouchPoint point)	{ return point != null ? point.x : -1; }
	private static float yOf(TouchPoint point)	{ return point != null ? point.y : -1; }
	public long getStartTime()					{ return GestureNode.timeOf(this.pointAt(0)); }
	public long getEndTime()					{ return GestureNode.timeOf(this.getLastPoint()); }
	/**
	 * This is the last time minus the first: points at 100 and 350 give 250, and a node with a
	 * single point gives 0.
	 */
	public long getDuration()					{ return GestureNode.timeOf(this.getLastPoint()) - this.getStartTime(); }
	public float getStartX()					{ return GestureNode.xOf(this.pointAt(0)); }
	public float getStartY()					{ return GestureNode.yOf(this.pointAt(0)); }
	public float getEndX()						{ return GestureNode.xOf(this.getLastPoint()); }
	public float getEndY()						{ return GestureNode.yOf(this.getLastPoint()); }
	public float getDirectionX()				{ return MathUtils.subtract(this.getStartX(), this.getEndX()); }
	public float getDirectionY()				{ return MathUtils.subtract(this.getStartY(), this.getEndY()); }
	public double getLength()					{ return MathUtils.distanceBetween(this.pointAt(0), this.getLastPoint()); }
	/**
	 * Negative angles are raised by 6.28 so the result is not negative, e.g. -0.5 becomes 5.78;
	 * the backward variant negates the X part instead of the Y part before asking for the angle.
	 */
	public double getAngleForward()				{ double angle = MathUtils.angleOf(this.getDirectionX(), -this.getDirectionY()); return angle < 0 ? angle + 6.28f : angle; }
	public double getAngleBackward()			{ double angle = MathUtils.angleOf(-this.getDirectionX(), this.getDirectionY()); return angle < 0 ? angle + 6.28f : angle; }
	public boolean isFlagged()					{ return this.flagged; }
	public void setFlagged(boolean flagged)		{ this.flagged = flagged; }
	public Direction getPhase()					{ return this.phase; }
	/**
	 * Follows parent links to the top; a node without a parent is its own root.
	 */
	public GestureNode getRoot()				{ GestureNode r = this; while(r.parent != null) r = r.parent; return r; }
	/**
	 * Removes this node from its parent's child list and returns that parent, or null when there
	 * was none.
	 */
	public GestureNode detachFromParent()		{ if(this.parent != null) this.parent.removeChild(this); return this.parent; }
	/**
	 * Returns the most recently added child, or the node itself when it has none, so callers
	 * always get a node back.
	 */
	public GestureNode getTopChild()			{ return this.hasChildren() ? this.children.get(this.children.size() - 1) : this; }
	public void setLocked(boolean locked)		{ this.locked = locked; }
	public boolean isLocked()					{ return this.locked; }
	public void end()							{ this.ended = true; }
	public boolean isEnded()					{ return this.ended; }
	public boolean isRoot()						{ return this.parent == null; }
	/**
	 * True only for a node that both has no parent and has had end called.
	 */
	public boolean isRootEnded()				{ return this.parent == null && this.ended; }
	public boolean hasParent()					{ return this.parent != null; }
	public boolean hasChildren()				{ return this.children.size() > 0; }
	private GestureNode getParent()				{ return this.parent; }
	private int childCount()					{ return this.children.size(); }
	private List<GestureNode> childList()		{ return this.children; }
	/**
	 * A count of zero or less is always met, e.g. hasAtLeastChildren(0) is true on a childless
	 * node.
	 */
	public boolean hasAtLeastChildren(int i)	{ return this.children.size() >= i; }
	private void addChild(GestureNode child)	{ this.children.add(child); }
	private final void removeChild(GestureNode child)
	{
		this.children.remove(child);
	}
	/**
	 * Takes this node out of its parent's child list and clears the parent link, leaving it as a
	 * root.
	 */
	public void unlink(GestureNode child)
	{
		if(this.parent != null)
			this.parent.removeChild(this);

		this.parent = null;
		if(this.parent != null)
			this.parent.addChild(this);
	}
	/**
	 * Moves each child of other, in order, to the end of this node's list and points it at this
	 * node. It then empties other's list so no child is listed twice.
	 */
	public void adoptChildren(GestureNode other)
	{
		for(int i = 0; i < other.children.size(); i++)
		{
			GestureNode c = other.children.get(i);
			c.parent = this;
			this.addChild(c);
		}
		other.children.clear();
	}
	/**
	 * Detaches every child, clearing its parent link, and returns them in order; with no children
	 * the node's own empty list is returned rather than a new one.
	 */
	public List<GestureNode> takeChildren()
	{
		List<GestureNode> list;
		if(this.children.isEmpty())
		{
			list = this.children;
		}
		else
		{
			list = new ArrayList<>();
			for(int i = 0; i < this.children.size(); i++)
			{
				GestureNode c = this.children.get(i);
				c.parent = null;
				list.add(c);
			}
			this.children.clear();
		}

		return list;
	}
}
