package com.dalralix.thewalk.math;

import android.util.Log;

import com.dalralix.thewalk.WalkApplication;
import com.dalralix.thewalk.data.json.AnchoredCoordinate;
import com.dalralix.thewalk.data.json.MapData;
import com.dalralix.thewalk.data.json.MapPath;
import com.dalralix.thewalk.data.json.Mission;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * A route is an ordered list of paths which together represent the route the player
 * should take to traverse a mission.
 * 
 * Due to the heavy multiplier system, memoization is necessary for walking time. It is the responsibility
 * of classes using this class to call invalidateWalkingTime if something like a warp zone has occurred.
 *
 */
public class Route {

	private static final String TAG = "Route";
	private static final boolean DEBUG = false;
	/**
	 * Extremely fast ways to check for the presence of a path in a list of paths
	 * Not to be used by clients; only to be used from within this class.
	 *
	 */
	protected class FastLookupList extends ArrayList<MapPath> {

		private static final long serialVersionUID = -6090214607843807481L;

		/**
		 * Holds the IDs of the listed paths so that membership checks avoid a linear scan. Only
		 * add, set and remove(Object) keep it in step. The other mutators throw below so that the
		 * set cannot silently diverge from the list.
		 */
		private Set<String> pathIDs = new HashSet<String>();

		@Override
		public boolean add(MapPath p){
			pathIDs.add(p.getPathID());
			return super.add(p);
		}
		
		@Override
		public MapPath set(int index, MapPath p){
			// The ID of the replaced element is dropped before the new one is recorded.
			pathIDs.remove(this.get(index).getPathID());
			pathIDs.add(p.getPathID());
			return super.set(index, p);
		}
		
		@Override
		public boolean remove(Object o){
			if(o instanceof MapPath){
				pathIDs.remove(((MapPath)o).getPathID());
			}
			return super.remove(o);
		}
		
		public boolean containsPath(MapPath p){
			return (pathIDs.contains(p.getPathID()));
		}
		
		public boolean containsPathID(String pathID){
			return (pathIDs.contains(pathID));
		}
		
		@Override
		public void add(int index, MapPath object) {
			throw new java.lang.UnsupportedOperationException("Not available on FastLookupList");
		}

		@Override
		public boolean addAll(Collection<? extends MapPath> collection) {
			throw new java.lang.UnsupportedOperationException("Not available on FastLookupList");
		}

		@Override
		public boolean addAll(int index, Collection<? extends MapPath> collection) {
			throw new java.lang.UnsupportedOperationException("Not available on FastLookupList");
		}

		@Override
		public MapPath remove(int index) {
			throw new java.lang.UnsupportedOperationException("Not available on FastLookupList");
		}

		@Override
		public boolean removeAll(Collection<?> collection) {
			throw new java.lang.UnsupportedOperationException("Not available on FastLookupList");
		}
		
	}

	/**
	 * The number of world units which a player travels in one second while walking.
	 */
	public static final float WALKING_SECONDS_TO_WORLD_UNITS_MULTIPLIER = .2f;

	/**
	 * The ordered list of all paths on the route.
	 */
	protected FastLookupList paths = new FastLookupList();

	/**
	 * Walking time memoization
	 */
	private float mWalkingTimeMemo = -1;
	private float mWalkingTimeMemoMultiplier = -1;
	private int mMissionReference = -1;

	/**
	 * 
	 * Loads up values for a default mission.
	 * 
	 * @param mission
	 */
	public Route(Mission mission){
		MapPath firstPath;

		// Get the set of all paths in the mission
		MapPath[] mapPaths = mission.getMapData().getPaths();

		// If there are no paths, then just quit and have an empty route.
		if(mapPaths.length == 0){
			// An empty route keeps a mission reference of -1, which the walking time check treats
			// as matching any mission.
			return;
		}
		
		mMissionReference = Integer.parseInt(mission.getMissionOrdinalNumber());

		// Try to find a first path, noting that this little algorithm could be broken by radial missions.
		firstPath = mapPaths[0];
		// The first path found with no predecessors starts the route, else the first path listed.
		for(MapPath testPath : mapPaths){
			if(testPath.getPredecessors() == null || testPath.getPredecessors().length == 0){
				firstPath = testPath;
				break;
			}
		}
		paths.add(firstPath);

		// And now, a while loop to compose the route by always following the first inheritor.
		// A cycle in the paths would loop forever.
		MapPath nextPath;
		// The route follows only the first inheritor at each fork. Alternatives are chosen later
		// with toggle.
		while(firstPath.getInheritors().length>0){
			nextPath = mission.getMapData().getMapPathByPathID(firstPath.getInheritors()[0]);
			if(nextPath == null) {
				// An unknown inheritor ID ends the route at the last path that resolved.
				return; // in case something goes horribly, horribly wrong.
			}
			firstPath = nextPath;
			paths.add(firstPath);
		}
	}

	/**
	 * Creates a route from the given path identifiers, in the given order.
	 * 
	 * @param currentMission The mission we're on right now
	 * @param activePathIDs Identifiers for paths this route is composed of
	 */
	public Route(Mission currentMission, String[] activePathIDs) {
		for(String pathID : activePathIDs){
			MapPath path = currentMission.getMapData().getMapPathByPathID(pathID);
			if(path == null) {
				// An unknown ID stops construction, leaving only the paths before it and a mission
				// reference of -1.
				return; // in case something goes horribly, horribly wrong.
			}
			paths.add(path);
		}
		
		mMissionReference = Integer.parseInt(currentMission.getMissionOrdinalNumber());
	}

	/**
	 * Replaces every occurrence of a path in the route with another path.
	 * 
	 * @param oldPath Will be replaced by newPath for any instances of oldPath in paths
	 * @param newPath Will replace oldPath in paths
	 */
	public void switchPathForPath(MapPath oldPath, MapPath newPath) {
		for(int i = 0;i<paths.size();i++){
			// Matching is by reference, so an equal but distinct MapPath object is not replaced.
			if(paths.get(i) == oldPath){
				paths.set(i, newPath);
			}
		}
	}

	/**
	 * Gets the actual route length
	 * @param actualSteps The number of parts in this curve
	 * @return The distance you will actually travel along the route, according to the multipliers
	 */
	public float getRouteLengthIncludingMultipliers(int actualSteps) {
		float pathLength = 0;

		for(MapPath path : paths){
			pathLength += path.getLengthWithMultiplier(actualSteps);
		}
		return pathLength;
	}

	/**
	 * Figures out if the route goes over this path
	 * @param path The path to check against
	 * @return Whether or not this path is part of the route
	 */
	public boolean doesRouteContainPath(MapPath path) {
		return paths.containsPath(path);
	}

	/**
	 * Figures out if the route goes over this path
	 * @param pathID The ID of this path, in String format
	 * @return Whether or not this path is part of the route
	 */
	public boolean doesRouteContainPathID(String pathID) {
		return paths.containsPathID(pathID);
	}

	/**
	 * Calculates the time it takes to walk this route when there is a special multiplier, such as in a cutscene.
	 * The default is one for every path, but some special cutscenes may require a character to move especially
	 * quickly. 
	 * @param difficultyMultiplier a multiplier applied to every segment of the route, which increases or
	 *   decreases the amount of time the player will spend walking the route.
	 * 
	 * @return The walking time, in seconds.
	 */
	public float walkingTimeWithMultiplier(float difficultyMultiplier){
		
		if (paths.isEmpty()) {
			return 0;
		} else {
			float missionMultiplier = 1f;
			
			// The mission length multiplier is applied only while a game controller exists and
			// this route belongs to the current mission. A reference of -1 matches any mission.
			// Otherwise the multiplier stays at 1.
			if (WalkApplication.getInstance().getGameController() != null &&
				(mMissionReference == -1 || mMissionReference == Integer.parseInt(WalkApplication.getInstance().getGameController().getMission().getMissionOrdinalNumber()))) {
				missionMultiplier = WalkApplication.getInstance().getGameController().getMission().getMapData().getMissionLengthMultiplier();
			}
			
			// The memo is keyed only on the combined product of both multipliers. A difficulty of
			// 2 with a mission multiplier of 1 reuses the value stored for a difficulty of 1 with
			// a mission multiplier of 2. Any change to the paths needs invalidateWalkingTime, or a
			// stale time is returned.
			if (mWalkingTimeMemo > -1 && (difficultyMultiplier * missionMultiplier == mWalkingTimeMemoMultiplier)) {
				return mWalkingTimeMemo;
			} else {
				mWalkingTimeMemoMultiplier = difficultyMultiplier * missionMultiplier;
				mWalkingTimeMemo = walkingTimeBetweenPointsWithMultiplier(getStartPointAsAnchoredCoordinate(), getEndPointAsAnchoredCoordinate(), mWalkingTimeMemoMultiplier);
			}
		}
		
		return mWalkingTimeMemo;
	}

	/**
	 * Invalidates walking time's memoization. To be called externally if a warp zone occurs.
	 * 
	 */
	public void invalidateWalkingTime() {
		mWalkingTimeMemo = -1;
		mWalkingTimeMemoMultiplier = -1;
	}

	/**
	 * Gets the time it takes to walk between two points
	 * 
	 * @param point1 The first point
	 * @param point2 The second point
	 * @param multiplier Time that the route takes will be multiplied by this. A multiplier of 1 is default, but some
	 *   special cutscenes can use a single number to greatly increase or decrease the amount of time the character walks.
	 * 
	 * @return The time it takes to walk along the surface from point1 to point2, in seconds.
	 */
	public float walkingTimeBetweenPointsWithMultiplier(AnchoredCoordinate point1, AnchoredCoordinate point2, float multiplier){
		if(isCoordinateOnRoute(point1) && isCoordinateOnRoute(point2)){
			// Walking time is route distance divided by the walking speed and the multiplier. For
			// example, 10 world units at 0.2 units per second with a multiplier of 1 takes 50
			// seconds, and with a multiplier of 2 it takes 25 seconds. The distance is measured
			// with 100 curve steps.
			return getDistanceWithMultiplierAlongRouteBetweenPoints(point1, point2, 100) / WALKING_SECONDS_TO_WORLD_UNITS_MULTIPLIER / multiplier;
		} else {
			// NaN, rather than 0, tells callers that a point is off the route.
			return Float.NaN;
		}
	}

	/**
	 * Gets the starting point on the route, converted to coordinates
	 */
	public AnchoredCoordinate getStartPointAsAnchoredCoordinate() {
		MapPath firstPath = paths.get(0);
		// Position 0 is the start of the first path. Like the end point, this requires a non-empty
		// route.
		return new AnchoredCoordinate(firstPath, 0);
	}


	/**
	 * Gets the end point on the route. Return value is undefined if there are no paths in the route.
	 */
	public AnchoredCoordinate getEndPointAsAnchoredCoordinate() {
		MapPath lastPath = paths.get(paths.size() - 1);
		return new AnchoredCoordinate(lastPath, 1);
	}

	/**
	 * Gets the last path point of the route. Return value is undefined if there are no paths in the route.
	 */
	public AnchoredCoordinate getLastPathPointAsAnchoredCoordinate() {
		MapPath path = paths.get(paths.size() - 1);
		// This uses the path's own end point rather than a relative position of 1.
		return new AnchoredCoordinate(path.getEndPoint());
	}

	/**
	 * Gets the distance along the route between the first and second point
	 * @param point1
	 * @param point2
	 * @return The distance, in world units, along the route between two points
	 */
	public float getDistanceWithMultiplierAlongRouteBetweenPoints(AnchoredCoordinate point1, AnchoredCoordinate point2, int actualSteps) {
		float distance = 0;
		boolean counting = false;
		if(point1.getPathName().equals(point2.getPathName())){

			for(MapPath path : paths){
				if (path.getPathID().equals(point1.getPathName())) {
					float pathPositionDifference = Math.abs(point1.getRelativePathPosition() - point2.getRelativePathPosition());
					// With both points on one path, only the gap between their positions counts,
					// in either order. For example, positions 0.2 and 0.7 on a path of length 10
					// give 0.5 * 10 = 5.
					distance = pathPositionDifference * path.getLengthWithMultiplier(actualSteps);
					break;
				}
			}
		} else {

			// Whichever point appears first in route order contributes the rest of its path, (1 -
			// position) * length. Paths in between contribute their full length, and the later
			// point contributes position * length. For example, 0.75 on a path of length 8, then a
			// path of length 5, then 0.5 on a path of length 4 gives 2 + 5 + 2 = 9.
			for(MapPath path : paths){
				if(path.getPathID().equals(point1.getPathName())){
					if(counting){
						distance += path.getLengthWithMultiplier(actualSteps) * point1.getRelativePathPosition();
						return distance;
					} else {
						counting = true;
						distance += path.getLengthWithMultiplier(actualSteps) * (1 - point1.getRelativePathPosition());
					}
				} else if(path.getPathID().equals(point2.getPathName())){
					if(counting){
						distance += path.getLengthWithMultiplier(actualSteps) * point2.getRelativePathPosition();
						return distance;
					} else {
						counting = true;
						distance += path.getLengthWithMultiplier(actualSteps) * (1 - point2.getRelativePathPosition());
					}
				} else if (counting == true){
					distance += path.getLengthWithMultiplier(actualSteps);
				}
			}

			// Both points were not found on the route
			return 0;
		}

		return distance;
	}

	/**
	 * Given a specific start point and a distance, gives the point the player would walk to
	 * @param point The point to start from
	 * @param distance The distance (in world units) to move from the point
	 * @return The player's new position
	 */
	public AnchoredCoordinate moveAlongRouteByDistanceInWorldUnits(AnchoredCoordinate point, float distance, int actualSteps){
		boolean couldHaveStandingWater = false;
		float distanceEarned = distance;
		for(MapPath path : paths){

			if (path.getCurve() == null) {
				// A path without a curve cannot be measured, so the walk falls back to the route
				// start.
				return getStartPointAsAnchoredCoordinate();
			}
			
			// The distance left is kept in unpaced units and scaled by each path's own pacing
			// multiplier. For example, 4 units with pacing 2 cover 8 units of curve. Using up 6 of
			// them subtracts 6 / 2 = 3, leaving 1 unpaced unit for the next path.
			float actualDistanceEarned = distanceEarned * (float)path.getPacingMultiplier();
			if(path.getPathID().equals(point.getPathName())){
				// This is the path the player starts on; can the player walk all the way across it?

				float standardLength = path.getCurve().getLength(actualSteps);
				// Curve length without multipliers is used here, because pacing is applied to the
				// distance instead.
				float pathDistanceRemainingOut = standardLength * (1 - point.getRelativePathPosition());

				// The player will finish his walk here
				if(actualDistanceEarned<pathDistanceRemainingOut){
					float relativeAmountOfPathLeft = (pathDistanceRemainingOut - actualDistanceEarned) / standardLength;
					return new AnchoredCoordinate(path, 1 - relativeAmountOfPathLeft);
				} else {
					// Player stays somewhere else.
					distanceEarned -= pathDistanceRemainingOut / (float)path.getPacingMultiplier();
					couldHaveStandingWater = true;
				}
			} else if (couldHaveStandingWater) {
				// This path may or may not end the search; depends on how much distance is left
				float standardLength = path.getCurve().getLength(actualSteps);

				// The player will finish his walk here
				if(actualDistanceEarned<standardLength){
					float relativePositionToReturn = actualDistanceEarned / standardLength;
					return new AnchoredCoordinate(path, relativePositionToReturn);
				} else {
					// Player keeps going past this path
					distanceEarned -= standardLength / (float)path.getPacingMultiplier();
				}
			}
		}

		// A distance that runs past every path clamps to the end of the route. A start path that
		// is not on the route also ends up here.
		return getEndPointAsAnchoredCoordinate();
	}

	/**
	 * Takes three paths, and tests if the second is in between the first and third, given this route.
	 * @param pathID1 First routed path
	 * @param pathID2 Path between first and third to be considered
	 * @param pathID3 Last routed path
	 * @return Whether or not the second path is in between the first and third.
	 */
	public boolean testPathOrderingUsingPathNames(String pathID1, String pathID2, String pathID3) {
		// A middle path equal to either end is never strictly between them.
		if(pathID2.equals(pathID1) || pathID2.equals(pathID3) ){
			return false;
		}

		boolean hasSeenPath1 = false;
		boolean hasSeenPath2 = false;
		boolean hasSeenPath3 = false;

		for(MapPath path : paths){
			if(pathID1.equals(path.getPathID())){
				hasSeenPath1 = true;
			} else if(pathID3.equals(path.getPathID())){
				hasSeenPath3 = true;
				// Scanning stops at the third path, so a second path that appears only after it
				// does not count.
				break;
			} else if(pathID2.equals(path.getPathID()) && hasSeenPath1){
				hasSeenPath2 = true;
			}
		}
		return (hasSeenPath2 && hasSeenPath3);
	}
	
	/**
	 * Takes a coordinate and two test coordinates and returns whether the original coordinate is in between the other two,
	 * moving linearly over the paths between the test coordinates
	 * @param checkCoordinate The coordinate to check if it is between testCoordinate1 and testCoordinate2
	 * @param testCoordinate1 The first coordinate to test against
	 * @param testCoordinate2 The second coordinate to test against
	 * @return Whether or not checkCoordinate is in between the two test coordinates
	 */
	public boolean isCoordinateStrictlyBetweenTestCoordinates(AnchoredCoordinate checkCoordinate, AnchoredCoordinate testCoordinate1, AnchoredCoordinate testCoordinate2){
		

		// If the paths of the check coordinate and the paths of the test coordinates are all distinct and the path of checkCoordinate is
		// between the paths of testCoordinate1 and testCoordinate2
		if (testPathOrderingUsingPathNames(testCoordinate1.getPathName(), checkCoordinate.getPathName(), testCoordinate2.getPathName()))
		{
			return true;
		}
		
		// If the path of checkCoordinate is the same as testCoordinate1 and has a greater path position,
		// then it might be in between
		if (checkCoordinate.getPathName().equals(testCoordinate1.getPathName()) && checkCoordinate.getRelativePathPosition() > testCoordinate1.getRelativePathPosition())
		{
			// So if the other path follows it, return true!
			if (pathPrecedesPath(checkCoordinate.getPathName(), testCoordinate2.getPathName()))
			{
				return true;
			}
		}
		
		// If the path of checkCoordinate is the same as testCoordinate2 and has a less than or equal path position,
		// then it is also conceivably in between
		if (checkCoordinate.getPathName().equals(testCoordinate2.getPathName()))
			{
				// Is the other path before it?
				if (pathPrecedesPath(testCoordinate1.getPathName(), checkCoordinate.getPathName()))
				{
					// if so, and the relative path position condition holds, return true
					if (checkCoordinate.getRelativePathPosition() <= testCoordinate2.getRelativePathPosition())
					{
						return true;
					}
				}
			}
		
		
		// If the path of checkCoordinate is the same as testCoordinate1 and testCoordinate2, then it only has to
		// be between the relative spaces
		if (checkCoordinate.getPathName().equals(testCoordinate1.getPathName()))
		{
			if (checkCoordinate.getPathName().equals(testCoordinate2.getPathName()))
			{
				// On a single shared path, the range is exclusive at the first point and inclusive
				// at the second.
				if (checkCoordinate.getRelativePathPosition() > testCoordinate1.getRelativePathPosition() && checkCoordinate.getRelativePathPosition() <= testCoordinate2.getRelativePathPosition())
				{
					return true;
				}
			}
		}
		
		return false;
	}
	
	/**
	 * 
	 * Takes two paths and returns whether the second follows the first, even if not very closely
	 * @param pathName
	 * @param followingPathName
	 * @return whether the second follows the first
	 */
	public boolean pathPrecedesPath(String pathName, String followingPathName)
	{
		boolean haveReachedPathName = false;
		// This returns true only when followingPathName appears anywhere after the first
		// occurrence of pathName. A path does not precede itself unless it occurs twice.
		for (MapPath path : paths) {
			String pathID = path.getPathID();
			
			if (!haveReachedPathName)
			{
				if (pathID.equals(pathName))
				{
					haveReachedPathName = true;
				}
			}
			else 
			{
				// Good!, we found the other path. Return true.
				if (pathID.equals(followingPathName))
				{
					return true;
				}
			}
			
		}
		
		return false;
	}

	/**
	 * Figures out if the point is on the route
	 * @param coordinate The point to check
	 * @return Whether or not the point is on the route
	 */
	public boolean isCoordinateOnRoute(AnchoredCoordinate coordinate) {

		float position = coordinate.getRelativePathPosition();
		// Relative positions are valid only within [0, 1], inclusive at both ends.
		if(position > 1 || position < 0){
			return false;
		} else {
			return paths.containsPathID(coordinate.getPathName());
		}
	}

	/**
	 * Swaps a path's two inheritors in the route.
	 * @param path
	 */
	public void toggle(MapPath path, MapData missionData) {

		String[] inheritors = path.getInheritors();

		if(inheritors.length != 2){
			Log.e(TAG, "Don't know how to toggle when there are a number of inheritors other than two.");
		} else {
			String oldPathID;
			String newPathID;
			// Whichever inheritor is currently on the route is swapped out for the other. If
			// neither is on the route, inheritor 0 is treated as present.
			if(doesRouteContainPathID(inheritors[1])){
				// route contains inheritor 2
				oldPathID = inheritors[1];
				newPathID = inheritors[0];
			} else {
				// route contains inheritor 1
				oldPathID = inheritors[0];
				newPathID = inheritors[1];
			}
			switchPathForPath(missionData.getMapPathByPathID(oldPathID), missionData.getMapPathByPathID(newPathID));
			// The path list changed, so the memoized walking time no longer applies.
			invalidateWalkingTime();
		}
	}

	/**
	 * @return route path IDs
	 */
	public String[] getPathIDs() {
		String[] pathIDs = new String[paths.size()];
		for(int i = 0;i<paths.size();i++){
			pathIDs[i] = paths.get(i).getPathID();
		}
		return pathIDs;
	}

	/**
	 * @return Last path
	 */
	public MapPath getLastPath() {
		return paths.get(paths.size() - 1);
	}

	public int getPathCount() {
		return paths.size();
	}
	
	public List<MapPath> getMapPaths() {
		// Returns the live internal list, so changes made by callers affect this route without
		// invalidating the walking time.
		return paths;
	}
}
