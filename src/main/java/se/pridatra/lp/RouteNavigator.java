/*
 * Tracks a vehicle along a server-computed route. Each GPS fix passed to updatePosition is matched
 * against the route's vertices, which moves the junction, turn and segment indices and the state
 * number; these in turn drive the guidance panel and the distance and time getters. Route,
 * local-search, traffic and map-tile requests go out through ServerRequest and come back through
 * the CommandHandler callbacks onResult and onEvent. Each request kind is throttled by its own
 * time stamp and retry counter. onResult installs a route under the object lock that
 * updatePosition also holds. Map tiles form a sliding window guarded by mapLock: updateMaps
 * advances it, requestMaps extends it and collectMaps reads it for drawing.
 */
package se.pridatra.lp;

import java.util.Vector;

import se.pridatra.lp.com.CommandHandler;
import se.pridatra.lp.com.ServerRequest;
import se.pridatra.lp.gps.GpsControl;
import se.pridatra.lp.gui.ConnectionPopup;
import se.pridatra.lp.gui.GuidancePanel;
import se.pridatra.lp.gui.InfoPopup;
import se.pridatra.lp.gui.MenuItems;
import se.pridatra.lp.gui.ItemDetailScreen;
import se.pridatra.lp.gui.PopupQuestion;
import se.pridatra.lp.gui.RouteScreen;
import se.pridatra.lp.gui.TitledScreen;
import se.pridatra.lp.gui.TravelPlanScreen;
import se.pridatra.lp.gui.WidgetScreen;
import se.pridatra.lp.localsearch.LocalSearchRequest;
import se.pridatra.lp.map.MapTile;
import se.pridatra.lp.route.Route;
import se.pridatra.lp.route.RoutePoint;
import se.pridatra.lp.route.RouteSegment;
import se.pridatra.lp.route.RouteJunction;
import se.pridatra.lp.util.GeoPoint;
import se.pridatra.lp.util.GpsPosition;
import se.pridatra.lp.util.GraphicsUtil;
import se.pridatra.lp.util.Place;
import se.pridatra.lp.util.ItemList;
import se.pridatra.lp.util.MapFilter;
import se.pridatra.lp.util.MapItem;
import se.pridatra.lp.util.PoiList;
import se.pridatra.lp.util.TextBlock;

public class RouteNavigator implements CommandHandler {

	/**
	 * Static, so it is shared by every navigator. onResult replaces it with any search result that
	 * carries cameras, and checkSpeedCameras drops it while Settings.speedAlert is off.
	 */
	public static ItemList cameraData = null;
	/**
	 * Only setState and onResult change this. isActive treats values 1 to 4 as active, matching
	 * runs in 2, 3 and 4, and 5 is entered on arrival.
	 */
	private int state = 0;
	
	public boolean recalcSuppressed = false;
	
	private Route route = null;
	private boolean rerouteFlag = false;
	
	private int routeIndex = 0; // Index of current route point (junction)
	private int turnIndex = 0; // Index of current turn
	private int segmentIndex = 0; // Index of current route segment
	/**
	 * Distance from the matched position to the vertex at segmentIndex; subtracting it from that
	 * vertex's offset gives the distance along the route.
	 */
	private int segmentOffset = 0; // Distance inside current segment
	/**
	 * The via stop whose popup was last shown; comparing against it keeps one stop from opening a
	 * popup on every fix.
	 */
	private MapItem pendingStop = null;

	/**
	 * Matching tolerances recomputed from the speed on each valid fix in updatePosition.
	 */
	private int maxDistance = 40;
	private int minDistance = 40;
	
	public boolean autoRecalc = true;
	/**
	 * Consecutive fixes in state 4; an automatic recalculation starts once this reaches interval.
	 */
	private int offRouteCount = 0;
	private int minInterval = 3;
	private int interval = 3;
	
	/**
	 * Distance under which state 2 is kept rather than switching to 4; findBestPosition shrinks it
	 * and onResult resets it to 2000.
	 */
	private int switchThreshold = 1000;
	
	private GpsPosition matchedPosition = new GpsPosition();
	/**
	 * In states 2 and 4, the distance between the raw fix and its matched point, returned by
	 * getRemainingDistance.
	 */
	private int remainingDistance = 0;
	
	/**
	 * 0 lets the next request go out at once, -1 marks a request in flight, and any other value is
	 * the time of the last result or failure. Route searches and position searches share this
	 * stamp and searchRetries.
	 */
	private long lastSearchTime = 0;
	private int searchRetries = 0;
	
	private final int initialSearchMargin = 5000;
	/**
	 * How close the position may come to the searched stretch's coveredOffset before a new route
	 * search starts; onResult narrows it to a fifth of the covered distance ahead.
	 */
	private int searchMargin = initialSearchMargin;
	
	private long lastTrafficTime = 0;
	private int trafficRetries = 0;
	
	private ServerRequest routeRequest = null;
	private ServerRequest localSearchRequest = null;
	private ServerRequest trafficRequest = null;

	/**
	 * Guards the three request handles; mapLock separately guards the tile window fields below.
	 */
	private Object routeLock = new Object();
	private Object mapLock = new Object();
	/**
	 * Tiles in [mapStart, mapEnd) are loaded, loadedIndex is the tile containing the last position
	 * or -1, and mapCursor is where updateMaps starts its search.
	 */
	private int mapCursor = 0;
	private int loadedIndex = -1;
	private int mapStart = 0;
	private int mapAhead = 10;
	private int mapEnd = 0;
	private boolean mapsActive = false;
	private MapTile[] maps = null;
	private long lastMapRequest = 0;
	private int mapRequestCount = 0;

	private TitledScreen currentDialog = null;
	public String speedWarningText = null;
	public boolean inSpeedCamera = false;

	private GuidancePanel routeView = null;
	
	public int getState() {
		return state;
	}
	
	public boolean isActive() {
		return (state == 3) || (state == 4) 
				|| (state == 2) || (state == 1);
	}

	public Route getRoute() {
		return route;
	}

	public boolean hasRoute() {
		return route != null;
	}

	/** The side of the destination (1 left, 2 right), for the arrival text. */
	public int getArrivalState() {
		// Needs a route with at least one junction.
		return route.getJunction(route.getJunctionCount() - 1).getSide();
	}

	/** True while a route or a target is being followed; cleared when the user ends navigation. */
	public boolean navigating = false;

	/**
	 * Turning navigation off also cancels requests and frees the route and tiles through reset.
	 */
	public void setActive(boolean active) {
		navigating = active;
		if (!active) {
			reset(false);
		}
	}

	/**
	 * Two camera sources are checked. cameraData, the position-based list, is reloaded through
	 * requestSearchAt when the nearest entry is under 500 away or its expiry has passed. The
	 * route's own searchResults are consulted only when cameraData gives no entry and the position
	 * is not marked as passing. An entry whose first value is 1 opens or extends a popup, and a
	 * first value of 2 sets speedWarningText.
	 */
	private void checkSpeedCameras(GpsPosition position) {
		boolean inPassing = false;
		int[] entry = null;
		if (Settings.speedAlert) {
			if (position.hasLocation()) {
				boolean reload = true;
				if (cameraData != null) {
					int d = cameraData.nearestDistance(position);
					if (d > 0) {
						reload = (d < 500);
						// Positions more than 100 from the nearest listed point count as passing;
						// only then, and only if the list holds cameras, is it checked.
						if (cameraData.hasCameras) {
							inPassing = (d > 100);
							entry = cameraData.checkCameras(position);
						}
					}
					if (cameraData.expiry != 0 && System.currentTimeMillis() > cameraData.expiry) {
						reload = true;
					}
				}
				if (reload && ServerRequest.isAvailable()) {
					requestSearchAt(position);
				}
			}
		} else {
			cameraData = null;
		}
		
		inSpeedCamera = inPassing;
		if ((!inSpeedCamera) && (entry == null) && (route != null) && (route.searchResults != null)) {
			entry = route.searchResults.checkCameras(position);
		}
		
		if ((entry != null) && (entry[0] == 1)) {
			TextBlock view = new TextBlock(WidgetScreen.scrollUnit, TitledScreen.getContentWidth() - 10 - WidgetScreen.scrollBarWidth);
			view.boxed = true;
			view.setHeading(GraphicsUtil.formatSpeed(entry[1], false));
			view.addStyledText(GraphicsUtil.format("Geschwindigkeitskamera in %1.", GraphicsUtil.formatDistance(entry[2])), WidgetScreen.fontBase);
			view.addSpace(5);
			view.addText(GraphicsUtil.format("Zu Ihrer Sicherheit reduzieren Sie bitte die Geschwindigkeit auf %1.", GraphicsUtil.formatSpeed(entry[1], true)));

			// The signal is sent and a popup opened only for the first hit; later hits add a panel
			// to the same popup.
			if (currentDialog == null) {
				Lightpilot.commandEncoder.sendCommand((byte)41, (byte)0);
				currentDialog = new InfoPopup("Information", view, Lightpilot.transition);
				currentDialog.highlighted = true;
				Lightpilot.showPopup(currentDialog);
			} else {
				currentDialog.addTextPanel(view, 0);
			}
		} else if (currentDialog != null) {
			// The popup is closed only if it is still the one on screen, so a popup the user
			// replaced is left alone.
			if (currentDialog == Lightpilot.transition) {
				currentDialog.handleCommand((short)0);
			}
			currentDialog = null;
		}
		
		if ((entry != null) && (entry[0] == 2)) {
			// The signal goes out only when the warning starts, not on each following fix.
			if (speedWarningText == null) {
				Lightpilot.commandEncoder.sendCommand((byte)41, (byte)0);
			}
			speedWarningText = GraphicsUtil.formatDistance(entry[2]);
		} else {
			speedWarningText = null;
		}
	}
	
	/**
	 * Must be called once per GPS fix; the order of the steps below matters. Speed sets the
	 * matching tolerances. The synchronized block matches the fix and may change state. Then come
	 * the recalculation count, the consumption of rerouteFlag, the via-stop checks and the map
	 * window. Positions in state 1 or invalid fixes only refresh the panel.
	 */
	public void updatePosition(GpsPosition position) {

		checkSpeedCameras(position);
		
		if (state == 1) {
			if (routeView != null) {
				routeView.updateState();
			}
			return;
		}
		if (!position.isValid()) {
			if (routeView != null) {
				routeView.updateState();
			}
			return;
		}

		int speed = position.speed;
		
		// Speed 60 gives maxDistance 80 and minDistance min(40, 20) = 20, plus 20 on maxDistance
		// when automatic recalculation is on; a speed of 0 or above 200 uses 220.
		if ((speed > 200) || (speed == 0)) {
			maxDistance = 220;
		} else {
			maxDistance = speed + 20;
		}
		
		minDistance = Math.min(maxDistance/2, 20);
		
		if (RouteScreen.autoRecalculate) {
			maxDistance += 20;
		}
		
		// Same lock as onResult, so a route swap cannot happen in the middle of matching.
		synchronized (this) {
			if (state == 4 || state == 2) {
				int nextState = findBestPosition(position, state);
				if (nextState != state) {
					setState(nextState);
				}
			} else if (state == 3) {
				
				int newIndex = 0; 
				GeoPoint newPos = null;
				int minDist = maxDistance;
				boolean strict = false;
				// Scans from two segments back, projecting the fix onto each segment. The scan
				// stops at the first vertex whose offset reaches maxOffset plus 80, or at the last
				// segment.
				int start = (segmentIndex > 2)? segmentIndex-2: 0;
				int maxOffset = getCurrentSegment().offset + segmentOffset;
				
				for (int i=start;;i++) {
					GeoPoint p1 = route.getVertex(i);
					RoutePoint p2 = route.getVertex(i+1);
					GeoPoint p3 = position.projectOnto(p1, p2);
					int dist = position.distanceTo(p3);
					int angle = position.headingDifference(p1.bearingTo(p2));
					boolean okAngle = angle < 45;
					boolean looseAngle = angle <= 90;
					// Before any aligned match, a segment is taken when it is within 45 degrees of
					// the heading and under maxDistance, or within 90 degrees and under minDist.
					// Once an aligned one is found, strict holds and later segments must be
					// aligned and strictly closer.
					if ((okAngle && dist < minDist)
							|| (!strict && okAngle && dist < maxDistance)
							|| (looseAngle && !strict && dist < minDist)) {
						strict = strict || okAngle;
						minDist = dist;
						newIndex = i+1;
						newPos = p3;
					}
					if (p2.offset >= (maxOffset+80) || i >= route.getVertexCount()-2) {
						break;
					}
				}
				if (newPos != null) {
					matchedPosition.setLocation(newPos);
					matchedPosition.heading = position.heading;
					matchedPosition.time = position.time;
					matchedPosition.update();
					boolean newPosition = true;
					if (segmentIndex != newIndex) {
						segmentIndex = newIndex;
						int i = route.getJunctionIndex(newIndex);
						if (i != routeIndex) {
							RouteJunction passed = route.getJunction(i-1);
							// A nearly straight junction, under 30 degrees, that was just passed
							// within 20, moving forward and more than 30 from the route end, holds
							// the index at that junction with a zero offset. This avoids an early
							// advance.
							if (Math.abs(passed.angle) < 30 && matchedPosition.distanceTo(passed) < 20 && i > routeIndex
									&& route.length - passed.offset > 30 && (!position.isStationary())) {
								segmentIndex = route.getVertexIndex(i-1);
								segmentOffset = 0;
								newPosition = false;
								if (routeIndex != i-1) {
									int oldIndex = routeIndex;
									routeIndex = i-1;
									routeView.onRouteUpdate(oldIndex, routeIndex);									
								}
							} else {
								int oldIndex = routeIndex;
								routeIndex = i;
								routeView.onRouteUpdate(oldIndex, routeIndex);
							}
						}
						int j = route.getTurnIndex(newIndex);
						if (j != turnIndex) {
							turnIndex = j;
						}
					}
					if (newPosition) {
						segmentOffset = matchedPosition.distanceTo(getCurrentSegment());
					}
					// Arrival is under 20 from the last junction; saved destinations are cleared
					// and state 5 stops further matching.
					if (routeIndex == route.getJunctionCount() - 1) {
						if (getRemainingDistance() < 20) {
							// We have reached the end of the route.
							RouteScreen.destinations = null;
							Lightpilot.saveSettings();
							setState(5);
							routeView.updateState();
							return;						
						}
					}
				} else {
					// No segment in the short window matched, so the wide search in
					// findBestPosition decides between staying on route and state 4; it can move
					// routeIndex, which is then reported.
					int oldIndex = routeIndex;
					int nextState = findBestPosition(position, state);
					if (nextState == 4) {
						setState(4);						
					} else {
						if (oldIndex != routeIndex) {
							routeView.onRouteUpdate(oldIndex, routeIndex);
						}
					}
				}
				if (state == 3) {
					if (route.searchResults != null) {
						if (RouteScreen.localSearchType != -1) {
							int coveredOffset = route.searchResults.coveredOffset;
							long localDeadline = route.searchResults.expiry;
							// A new search is requested when less than searchMargin remains before
							// coveredOffset, or when the results' expiry has passed.
							int distanceToCovered = coveredOffset - (getCurrentSegment().offset - segmentOffset);
							// Example: coveredOffset 12000 and a position 8000 along leave 4000,
							// under the default margin of 5000, so a search goes out.
							if ((distanceToCovered < searchMargin) || (localDeadline != 0 && System.currentTimeMillis() > localDeadline)) {
								requestLocalSearch();
							}
						}
					}
					if (route.traffic == null || route.traffic.validUntil < System.currentTimeMillis()) {
						if (RouteScreen.trafficEnabled) {
							requestTraffic();
						}
					}
				}
			} else if (state == 5) {
				// The route has been completed.
			}
		}
					
		// Mode 4 raises the wait to 7 fixes; otherwise it drops by one per fix down to
		// minInterval. After onEvent sets 240, a continuous state 4 recalculates on the 120th fix,
		// since the count rises as the interval falls.
		if (position.mode == 4) {
			interval = 7;
		} else if (interval > minInterval) {
			interval--;
		}
		if (state == 4) {
			offRouteCount++;
			if (offRouteCount >= interval
					&& !recalcSuppressed
					&& autoRecalc 
					&& RouteScreen.autoRecalculate
					&& position.isValid()
					&& Lightpilot.isOnline()
					&& !(Lightpilot.transition instanceof ConnectionPopup)
					&& !(Lightpilot.transition instanceof PopupQuestion)) {
				// Recalculation keeps the map tiles, so tiles already fetched for the route are
				// reused.
				startRoute(getRoute().getDestinations(), getRoute().type, true);
			}
		} else {
			offRouteCount = 0;
		}
		// rerouteFlag is set when a new route is installed. It is consumed on the next fix, which
		// also sends the state-2 event that onResult skipped. Zeroed timers and retries
		// make the search and traffic requests go out at once.
		if (rerouteFlag) {
			rerouteFlag = false;
			if (state == 2) {
				routeView.onEvent(state);
			}
			if (RouteScreen.localSearchType != -1) { 
				if (route.searchResults == null) {
					lastSearchTime = 0;
					searchRetries = 0;
					requestLocalSearch();
				}
			}
			if (route.traffic == null && RouteScreen.trafficEnabled) {
				lastTrafficTime = 0;
				trafficRetries = 0;
				requestTraffic();
			}
		}
		if (state == 3 && route.getLegCount() > 1) {
			// Compound route: check whether the next via stop was reached or missed.
			RouteSegment closestSegment = route.getViaStop(0);
			int distAlong = closestSegment.offset - getDistanceAlongRoute(); 
			if (distAlong < -50) {
				showMissedStop(closestSegment.stop);
			} else if (distAlong < 30) {
				showReachedStop(closestSegment.stop);
			} else if (pendingStop != null) {
				// A pending stop that is still ahead with no popup showing is dropped and logged.
				if (Lightpilot.transition == null) {
					clearStop();
					Lightpilot.log("ERROR: Weird via skip");
				}
			}
		}
		if (state == 2 
				|| state == 3
				|| state == 4) {
			updateMaps(position);
			if (route.traffic != null) {
				// Traffic entries are told the distance along the route on each fix in states 2 to
				// 4.
				route.traffic.updateOffset(getDistanceAlongRoute());
			}
		}
		if (routeView != null) {
			routeView.updateState();
		}
	}

	/**
	 * The popup answers through handleCommand, where 155 clears the stop and 600 recalculates the
	 * route; it opens once per stop.
	 */
	private void showMissedStop(MapItem missedStop) {
		if (pendingStop != missedStop) {
			pendingStop = missedStop;
			TitledScreen errorPopup;
			Lightpilot.commandEncoder.sendCommand((byte)53, (byte)1);
			String message = GraphicsUtil.format("Geplanter Zwischenstop wurde " +
					"übersehen %1", missedStop.getName()); 
			errorPopup = new PopupQuestion("Abzweigung übersehen",
					message, "Übergehen", "Route neu berechnen",
					this, (short)155, (short)600,
					(short)155, Lightpilot.transition);
			errorPopup.highlighted = true;
			Lightpilot.showPopup(errorPopup);
		}
	}
	
	/**
	 * Opens once per stop; handleCommand answers 155 by clearing the stop and 156 by clearing it
	 * and showing its details.
	 */
	private void showReachedStop(MapItem stopPlace) {
		if (stopPlace != pendingStop) {
			pendingStop = stopPlace;
			TitledScreen detailBox; 
			Lightpilot.commandEncoder.sendCommand((byte)53, (byte)1);
			String message = GraphicsUtil.format("Zwischenstop erreicht: %1", stopPlace.getName()); 
			detailBox = new PopupQuestion("Zwischenstop", message,
					"Ok", "Details", this, (short)155,
					(short)156, (short)155, Lightpilot.transition);
			detailBox.scheduleUpdate(10000L);
			detailBox.highlighted = true;
			Lightpilot.showPopup(detailBox);
		}
	}
	/**
	 * Wide match over up to 100 vertices each side of segmentIndex. It finds the nearest vertex,
	 * with a later one winning a tie, then tries the projections onto the segment before and after
	 * it, taking the nearer. If no projection is as close, the vertex itself is used and the index
	 * moves to the next segment. The indices are set in every case. It returns 3 if the match is
	 * close and aligned enough, 2 while still approaching, or 4.
	 */
	private int findBestPosition(GpsPosition position, int oldState) {
		int start = (segmentIndex > 100)? segmentIndex-100: 0;
		int end = ((segmentIndex + 100) > (route.getVertexCount()-1))? (route.getVertexCount()-1): segmentIndex + 100;
		GeoPoint newPos = null;
		int newIndex = 0;
		int minDist = Integer.MAX_VALUE;
		for (int i=start;i<=end;i++) {
			GeoPoint p = route.getVertex(i);
			int dist = position.distanceTo(p);
			if (dist <= minDist) {
				minDist = dist;
				newIndex = i;
				newPos = p;
			}
		}
		
		boolean newMatch = false;
		int azimuth = 0;
		if (newIndex != start) {
			GeoPoint sp1 = route.getVertex(newIndex-1);
			GeoPoint sp2 = position.projectOnto(sp1, newPos);
			int d = position.distanceTo(sp2);
			if (d <= minDist) {
				minDist = d;
				azimuth = sp1.bearingTo(newPos);
				newMatch = true;
				matchedPosition.setLocation(sp2);
			}
		}
		if (newIndex != end) {
			RoutePoint sp1 = route.getVertex(newIndex+1);
			GeoPoint sp2 = position.projectOnto(newPos, sp1);
			int d = position.distanceTo(sp2);
			if (d <= minDist) {
				minDist = d;
				newIndex = newIndex+1;
				azimuth = newPos.bearingTo(sp1);
				newMatch = true;
				matchedPosition.setLocation(sp2);
			}
		}
		
		if (!newMatch) {
			if (newIndex != end) {
				azimuth = newPos.bearingTo(route.getVertex(newIndex+1));
				newIndex = newIndex + 1;
			} else {
				azimuth = route.getVertex(newIndex-1).bearingTo(newPos);
			}
			matchedPosition.setLocation(newPos);
		}

		matchedPosition.heading = position.heading;
		matchedPosition.time = position.time;
		matchedPosition.update();
				
		remainingDistance = matchedPosition.distanceTo(position);
		
		// Leaving state 4 is stricter: within minDistance and 40 degrees instead of maxDistance
		// and 60; an azimuth of -1000 skips the heading test.
		int maxDist = (oldState == 4)? minDistance: maxDistance;
		int maxAngle = (oldState == 4)? 40: 60;
		
		if (minDist < maxDist && (azimuth == -1000
							|| position.headingDifference(azimuth) < maxAngle)) {
			segmentIndex = newIndex;
			turnIndex = route.getTurnIndex(segmentIndex);
			routeIndex = route.getJunctionIndex(segmentIndex);
			segmentOffset = position.distanceTo(route.getVertex(segmentIndex));
			return 3; 
		}

		segmentIndex = newIndex;
		turnIndex = route.getTurnIndex(segmentIndex);
		routeIndex = route.getJunctionIndex(segmentIndex);
		// State 2 is kept only while the gap keeps closing. With a threshold of 2000, a gap of 500
		// and maxDistance 80, the threshold drops to 580 for the next fix.
		if (oldState == 2 && minDist < switchThreshold) {
			if (switchThreshold > minDist + maxDistance) {
				switchThreshold = minDist + maxDistance;
			}
			return 2;
		}
		return 4;
	}
	
	public RouteJunction getCurrentPoint() {
		return route.getJunction(routeIndex);
	}
		
	public RouteJunction getPreviousPoint() {
		return (routeIndex == 0)? null: route.getJunction(routeIndex-1);
	}
	
	private RoutePoint getCurrentSegment() {
		return route.getVertex(segmentIndex);
	}
		
	public int getRouteIndex() {
		return routeIndex;
	}
	
	public int getTurnIndex() {
		return turnIndex;
	}
	
	public int getSegmentIndex() {
		return segmentIndex;
	}
	
	public int getSegmentOffset() {
		return segmentOffset;
	}
	
	/**
	 * Turn offset minus the distance along the route, less the turn's end margin, clamped at 0.
	 * Example: turn at 1500, vertex at 1200 and segmentOffset 100 give 1100 along, so 400 before
	 * the margin.
	 */
	public int getDistanceToTurn() {
		RoutePoint point = route.getTurn(turnIndex);
		if (point instanceof RouteJunction) {
			RouteJunction segment = (RouteJunction)point;
			return Math.max(segment.offset + segmentOffset - getCurrentSegment().offset - segment.endMargin, 0);
		} 
		return Math.max(point.offset + segmentOffset - getCurrentSegment().offset, 0);
	}
	
	/**
	 * The single place that notifies the guidance panel of a state change, apart from the deferred
	 * event in updatePosition.
	 */
	private void setState(int state) {
		this.state = state;
		if (routeView != null) {
			routeView.onEvent(state);
		}
	}
		
	/**
	 * In state 3, the distance to the current junction less its end margin; in 2 and 4, the
	 * off-route gap set by findBestPosition.
	 */
	public int getRemainingDistance() {
		if (state == 3) {
			RouteJunction point = getCurrentPoint();
			return Math.max(point.offset + segmentOffset - getCurrentSegment().offset - point.endMargin, 0);
		} else if (state == 4 || state == 2) {
			return remainingDistance;
		} else {
			return 0;
		}
	}
	
	/**
	 * Distance travelled since the previous junction; at the first junction there is none, so the
	 * maximum int is returned.
	 */
	public int getDistanceAhead() {
		RoutePoint lastVertex = getPreviousPoint();
		if (lastVertex == null) {
			return Integer.MAX_VALUE;
		}
		return getCurrentSegment().offset - lastVertex.offset - segmentOffset;
	}
	
	/**
	 * Gap between the current and next junctions, less the next one's end margin; 0 at the last
	 * junction.
	 */
	public int getNextPointDistance() {
		int count = route.getJunctionCount();
		int index = getRouteIndex();
		if (index < count - 1) {
			RouteJunction next = route.getJunction(index + 1);
			RoutePoint current = route.getJunction(index);
			return next.offset - current.offset - next.endMargin;
		}
		return 0;
	}
	
	public RouteJunction getNextPoint() {
		int count = route.getJunctionCount();
		int index = getRouteIndex();
		if (index < count - 1) {
			return route.getJunction(index + 1);
		}
		return null;
	}
	
	public int getRemainingTotal() {
		return (route != null)? route.length - getDistanceAlongRoute(): 0;
	}
	
	public int getDistanceAlongRoute() {
		return (route == null)? 0: getCurrentSegment().offset - segmentOffset;
	}
	
	/**
	 * Route total minus the time stored at the next turn, plus d*36/(limit*10) for the distance d
	 * still to reach it at the previous turn's limit. Example: d 500 at limit 50 adds 36. Before
	 * the first turn the total is returned.
	 */
	public int getEstimatedRemainingTime() {
		int total = route.duration;
		if (turnIndex > 0) {
			short speedLimit = route.getTurn(turnIndex-1).speedLimit;
			RouteSegment segment = route.getTurn(turnIndex);
			int d = segment.offset - getCurrentSegment().offset + segmentOffset;
			return total - segment.time + (d*36)/(speedLimit*10);
		}
		return total;
	}
	
	/**
	 * The id is resolved to a vertex index with findVertex, and that vertex must be a
	 * RouteSegment.
	 */
	public int getTimeToIndex(int id) { 
		return getTimeToPoint((RouteSegment) route.getVertex(route.findVertex(id)));
	}
	
	/**
	 * Same estimate as getEstimatedRemainingTime, but starting from the point's stored time
	 * instead of the route total.
	 */
	public int getTimeToPoint(RouteSegment point) {
		int total = point.time;
		if (turnIndex > 0) {
			short speedLimit = route.getTurn(turnIndex-1).speedLimit;
			RouteSegment segment = route.getTurn(turnIndex);
			int d = segment.offset - getCurrentSegment().offset + segmentOffset;
			return total - segment.time + (d*36)/(speedLimit*10);
		}
		return total;
	}

	public int getDistanceToIndex(int id) {
		return getDistanceToPoint((RouteSegment)route.getVertex(route.findVertex(id)));
	}

	public int getDistanceToPoint(RouteSegment point) {
		return (route != null)? point.offset - getDistanceAlongRoute(): 0;
	}

	public GpsPosition getPosition() {
		return matchedPosition;
	}

	/**
	 * Heading is reported only in position modes 0, 3 and 4, otherwise 0.
	 */
	public int getHeading() {
		GpsPosition source = Lightpilot.mapView.position;
		byte mode = source.mode;
		return ((mode == 0) || (mode == 3) || (mode == 4))? source.heading: 0;
	}
	
	public String getCurrentRoadName() {
		return (turnIndex > 0)? route.getTurn(turnIndex-1).roadName: route.getTurn(0).roadName;
	}
	
	public int getSegmentDistance() {
		return (segmentIndex > 0)? route.getSegmentLength(segmentIndex-1): route.getSegmentLength(0);
	}
	
	public String[] getWarningTexts() {
		RouteSegment seg = route.getTurn(turnIndex);
		if ((seg.warnings != null) && (seg.warningDistance > getDistanceToTurn())) {
			return seg.warnings;
		} 
		return null;
	}
	
	/**
	 * Before the first turn there is no previous segment, so 50 is returned.
	 */
	public int getSpeedLimit() {
		return  (turnIndex > 0)? route.getTurn(turnIndex-1).speedLimit: 50; 
	}
	
	/**
	 * Bearing from the raw position to the matched point, moved into 0 to 359 (for example, -30
	 * becomes 330), then made relative to the current heading.
	 */
	public int getTurnAngle() {
		GpsPosition p1 = Lightpilot.mapView.position;
		int angle = GraphicsUtil.atan2(matchedPosition.x - p1.x, matchedPosition.y - p1.y);
		if (angle < 0) {
			angle += 360;
		}
		return p1.relativeAngle(angle);
	}
	
	/**
	 * keepMaps only spares a running route or map request; tiles are released, the route disposed
	 * and saved destinations cleared in every case.
	 */
	public void reset(boolean keepMaps) {
		synchronized (routeLock) {
			
			if (routeRequest != null && !keepMaps) {
				routeRequest.cancel();
				routeRequest = null;
			}
			if (localSearchRequest != null) {
				localSearchRequest.cancel();
				localSearchRequest = null;
			}
			if (trafficRequest != null) {
				trafficRequest.cancel();
				trafficRequest = null;
			}
			
		}
		Lightpilot.mapView.clear();
		setState(0);
		if (route != null) {
			route.dispose();
		}
		route = null;
		rerouteFlag = false;
		if (maps != null) {
			for (int i=0;i<maps.length;i++) {
				if (maps[i] != null) {
					maps[i].release();
					maps[i] = null;
				}
			}
			maps = null;
		}
		mapEnd = 0;
		mapsActive = false;
		MenuItems.routeMessages = null;
		TravelPlanScreen.close();
		RouteScreen.destinations = null;
		Lightpilot.saveSettings();
		System.gc();
	}
		
	/**
	 * Clears position indices only when no route is being followed, so a recalculation in states 2
	 * to 4 keeps guiding on the old route until onResult swaps it. With keepMaps the maps array
	 * must exist, and its loaded range is passed so the server can reuse tiles. via must be
	 * non-empty, with a MapItem last, for the progress label.
	 */
	public void startRoute(Vector via, int distType, boolean keepMaps) {
		navigating = true;
		Lightpilot.mapView.following = true;
		if (routeView == null) {
			routeView = (GuidancePanel) Lightpilot.getScreen(4);
		}
		recalcSuppressed = false;			
		GpsPosition source = Lightpilot.mapView.position;
		if (state != 4 && state != 3 && state != 2) {
			routeIndex = 0;
			turnIndex = 0;
			segmentIndex = 0;
			route = null;
			if (state != 1) {
				setState(1);
			}
		}
		if (!keepMaps) {
			Lightpilot.resetScreen(4, false);
		}
		
		synchronized (routeLock) {
			// Only a running route request is cancelled; search and traffic requests are always
			// dropped, since they belong to the old route.
			if (routeRequest != null && routeRequest.isRunning()) {
				routeRequest.cancel();
				routeRequest = null;
			}
			if (localSearchRequest != null) {
				localSearchRequest.cancel();
				localSearchRequest = null;
			}
			if (trafficRequest != null) {
				trafficRequest.cancel();
				trafficRequest = null;
			}
			if (keepMaps) {
				routeRequest = ServerRequest.requestRouteWithMaps(source, via, distType, 
						maps.length - mapStart, maps.length - mapEnd, this);
			} else {
				routeRequest = ServerRequest.requestRoute(source, via, distType, this);
			}
			Lightpilot.showProgress(Route.describe(distType, ((MapItem)via.elementAt(via.size()-1)).getName()), routeRequest);
						
		}
		System.gc();
	}
	
	/**
	 * Failure callback. For 15, a result of 51 turns off route searches and speed alerts; other
	 * search failures only stamp the time so retries wait. For 10, traffic failures stamp their
	 * time. Any other failure cancels side requests and, before a route exists, ends navigation.
	 */
	public void onEvent(int command, int arg, Object p) {
		if (command == 15) {
			if (arg == 51) {
				lastSearchTime = 0;
				if (route != null) {
					route.searchResults = null;
				}
				Lightpilot.showError(arg, p);
				if (RouteScreen.localSearchType != 5100
						&& RouteScreen.localSearchType != 5200) {
					RouteScreen.localSearchType = -1;
				}
				Settings.speedAlert = false;
				Lightpilot.saveSettings();
			} else {
				lastSearchTime = System.currentTimeMillis();
			}
		} else if (command == 10) {
			lastTrafficTime = System.currentTimeMillis();
		} else {
			synchronized (routeLock) {
				if (localSearchRequest != null) {
					localSearchRequest.cancel();
					localSearchRequest = null;
				}
				if (trafficRequest != null) {
					trafficRequest.cancel();
					trafficRequest = null;
				}
			}
			if (state == 1) {
				this.reset(true);
				Lightpilot.closeScreen();
				GraphicsUtil.repaintDisplay(Lightpilot.getCanvas());
			}
			if (command == 7) {
				// Only results 1000 and 1003 keep automatic recalculation on, delayed by an
				// interval of 240 fixes.
				if (arg != 1000 
						&& arg != 1003) {
					autoRecalc = false;
				} else {
					offRouteCount = 0;
					interval = 240;
				}				
			}
			Lightpilot.showError(arg, p);			
		}
	}
	
	
	/**
	 * Result callback. A Route installs a new route; type 15 delivers search data, split between
	 * cameraData and the route's results; a PoiList delivers traffic for the route.
	 */
	public void onResult(int requestType, Object data) {
		if (data instanceof Route) {
			autoRecalc = true;
			TravelPlanScreen.close();
			boolean rerouting = (requestType == 7);
			// The user ended navigation or arrived while the request ran, so the route is
			// discarded.
			if (state == 0 || state == 5) {
				Lightpilot.closePopup();
				return;
			}
			if (rerouting && route != null) {
				Route newRoute = (Route)data;
				newRoute.rerouted = rerouting;
				if (newRoute.type == route.type 
					&& route.initialLength - newRoute.length > 0) {
						newRoute.initialLength = route.initialLength;
				}
			}
			synchronized (this) {
				if (route != null) {
					route.dispose();
				}
				route = (Route)data;
				pendingStop = null;

				routeIndex = 0;
				turnIndex = 0;
				segmentIndex = 0;
				switchThreshold = 2000;
				segmentOffset = 0;
				// Set directly rather than through setState; the event is sent from
				// updatePosition.
				state = 2;
				rerouteFlag = true;
			}
			routeView.refreshMap();
			Lightpilot.closePopup();
			Lightpilot.mapView.repaint();
			// Only a fresh route starts GPS and saves destinations and type, so a restart can
			// offer the same trip.
			if (!rerouting) {
				if (!RouteScreen.gpsConnected && RouteScreen.gpsAutoConnect) {
					GpsControl.setEnabled(true);
				}
				GpsControl.start();
				RouteScreen.destinations = route.getDestinations();
				RouteScreen.routeType = (byte)route.type;
				Lightpilot.saveSettings();
			}
		} else if (requestType == 15) {
			lastSearchTime = 0;
			searchRetries = 0;
			ItemList list = (ItemList)data;
			if (list.cameras != null) {
				cameraData = list;
			} else if (route != null){
				route.searchResults = list;
				if (route.searchResults.coveredOffset > 0) {
					int currentOffset = getCurrentSegment().offset - segmentOffset;
					// coveredOffset is raised to at least 2000 ahead. For example, current 2000
					// and covered 22000 give searchMargin min(5000, 20000/5) = 4000.
					if (currentOffset + 2000 > route.searchResults.coveredOffset) {
						route.searchResults.coveredOffset = currentOffset + 2000;
					}
					// The margin then keeps later searches starting well before the covered end.
					searchMargin = Math.min(initialSearchMargin, (route.searchResults.coveredOffset - currentOffset)/5);
				}
			}
			
			if (routeView != null) {
				routeView.refreshMap();
			}
		} else if (data instanceof PoiList) {
			lastTrafficTime = 0;
			trafficRetries = 0;
			if (route != null) {
				PoiList list = (PoiList)data;
				try {
					PoiList currentTraffic = route.traffic;
					int count = list.size();
					boolean notify = (currentTraffic == null);
					// Entries already carrying status 0 keep it in the new list, matched by id.
					if (currentTraffic != null) {
						for (int i=0;i<count;i++) {
							Place newInfo = list.getItem(i);
							Place old = currentTraffic.find(newInfo.id);
							if (old != null) {
								if (old.status == 0) {
									newInfo.status = 0;
								}
							}
						}
					}
					
					// The question is offered only for the first traffic list of a route and only
					// when updateOffset returns false; a reroute shows it for 3000 instead of
					// 10000.
					if (notify) {
						if (!list.updateOffset(getDistanceAlongRoute())) {
							TitledScreen popup = null;
							if (count != 0) {
								String message = GraphicsUtil.format("Es gibt %1 " +
										"Verkehrsinformation auf Ihrer Strecke.\n\nJetzt anzeigen?", Integer.toString(count));
								popup = new PopupQuestion("TMC-Info", message, 
										"Ja", "Nein", Lightpilot.getScreen(4), (short)91, (short)7, (short)7, Lightpilot.transition);
							}
							if (popup != null) {
								popup.scheduleUpdate(route.rerouted? 3000l: 10000l);
								Lightpilot.showPopup(popup);
							}
						}
					}
					
				} catch (Throwable t) {
					Lightpilot.logError("deliverTraffic", t);
				}
				// Stored even if the comparison above failed.
				route.traffic = list;
			}
		
		}
	}
	
	/**
	 * Stops after 20 retries or while offline, and waits 10000 ms between attempts, or 120000 ms
	 * after 5 retries. Example: a failure stamped at t with 3 retries allows the next request
	 * after t+10000. Retries reset only on a result or a new route.
	 */
	public void requestLocalSearch() {
		long now = System.currentTimeMillis();
		long diff = 10000;
		if (searchRetries > 20 || !Lightpilot.isOnline()) {
			return; 
		} else if (searchRetries > 5) {
			// 2 minutes timeout
			diff = 120000;
		}
		if ((lastSearchTime == 0)
				|| (lastSearchTime != -1 
						&& lastSearchTime + diff < now)) {
			lastSearchTime = -1;
			searchRetries++;
			LocalSearchRequest request = new LocalSearchRequest();
			request.type = getSearchType();
			request.direction = 2;
			request.segmentIndex = getSegmentIndex();
			synchronized (routeLock) {
				localSearchRequest = ServerRequest.requestLocalSearch(request, this);
			}
		}
	}
	
	/**
	 * Routes of type 7 map the two search types to 5300 and 5400; others keep 5200 or fall back to
	 * 5100.
	 */
	private int getSearchType() {
		if (route.type == 7) {
			return (RouteScreen.localSearchType == 5200)? 5300: 5400;
		} else {
			return (RouteScreen.localSearchType == 5200)? 5200: 5100;
		}
	}
	
	/**
	 * Same throttle and counters as route searches, but asks around a position, for camera data.
	 */
	private void requestSearchAt(GpsPosition position) {
		long now = System.currentTimeMillis();
		long diff = 10000;
		if (searchRetries > 20 || !Lightpilot.isOnline()) {
			return; 
		} else if (searchRetries > 5) {
			// 2 minutes timeout
			diff = 120000;
		}
		if ((lastSearchTime == 0)
				|| (lastSearchTime != -1 
						&& lastSearchTime + diff < now)) {
			lastSearchTime = -1;
			searchRetries++;
			LocalSearchRequest request = new LocalSearchRequest();
			request.type = 1000;
			request.direction = 3;
			request.position = position;
			synchronized (routeLock) {
				localSearchRequest = ServerRequest.requestLocalSearch(request, this);
			}
		}
	}
	
	/**
	 * Same throttle as the searches, with its own counters, asking from the current segment for
	 * the route's id.
	 */
	private void requestTraffic() {
		long now = System.currentTimeMillis();
		long diff = 10000;
		if (trafficRetries > 20 || !Lightpilot.isOnline()) {
			return; 
		} else if (trafficRetries > 5) {
			// 2 minutes timeout
			diff = 120000;
		}
		if ((lastTrafficTime == 0)
				|| (lastTrafficTime != -1 
						&& lastTrafficTime + diff < now)) {
			lastTrafficTime = -1;
			trafficRetries++;
			synchronized(routeLock) {
				trafficRequest = ServerRequest.requestTraffic(new PoiList(segmentIndex, 65535), null, 0, route.routeId, this);
			}
		}
	}
	
	/**
	 * Rebuilds the tile array at size count, moving the retained tail of the old array to the new
	 * tail. Example: count 30, oldCount 10, oldDelta 2 and an old length of 25 copy old[15..22]
	 * into maps[20..27]. If oldCount is positive the old array must exist.
	 */
	public void setMapWindow(MapTile firstMap, int first, int count, int oldCount, int oldDelta) {
		synchronized(mapLock) {
			mapsActive = true;
			loadedIndex = -1;
			mapCursor = 0;
			mapStart = 0;
			mapRequestCount = 0;
			if (count > 0) {
				MapTile[] old = maps;
				maps = new MapTile[count];
				if (oldCount > 0) {
					int currPos = count-oldCount;
					int oldPos = old.length-oldCount;
					for (int i=0;i<oldCount-oldDelta;i++) {
						MapTile map = old[oldPos+i];
						maps[currPos+i] = map;
					}
				}
				if (firstMap != null) {
					storeMap(firstMap, first, oldCount, oldDelta);
				} else {
					mapEnd = count;
				}
			} else {
				mapEnd = 0;
			}
		}
		routeView.refreshMap();
		Lightpilot.mapView.repaint();
	}
	
	/**
	 * Called with mapLock held by setMapWindow. Storing the tile just before the retained tail
	 * makes the whole window loaded. Example: length 30, oldCount 10, oldDelta 2 and index 19 give
	 * mapEnd 28; any other index gives index+1.
	 */
	public void storeMap(MapTile map, int index, int oldCount, int oldDelta) {
		mapRequestCount = 0;
		maps[index] = map;
		if (index == maps.length - oldCount - 1) {
			mapEnd = maps.length - oldDelta;
		} else {
			mapEnd = index + 1;			
		}
	}
	
	/**
	 * Shares the routeRequest handle, so tiles are fetched only while no route request is running;
	 * the fetch starts at mapEnd.
	 */
	private void requestMaps() {
		long now = System.currentTimeMillis();
		long diff = 10000;
		if (mapRequestCount > 20 || !Lightpilot.isOnline()) {
			return; 
		} else if (mapRequestCount > 5) {
			// 2 minutes timeout
			diff = 120000;
		}
		if (lastMapRequest + diff < now) {
			synchronized(routeLock) {
				if (routeRequest == null || !routeRequest.isRunning()) {
					routeRequest = null;
					routeRequest = ServerRequest.requestMaps(mapEnd, this);
					mapRequestCount++;
					lastMapRequest = now;
				}
			}
		}
	}
	
	/**
	 * Looks forward from mapCursor for the tile holding the position, then backward to mapStart.
	 * Tiles more than 10 behind are released. Example: loadedIndex 15 and mapStart 0 free tiles 0
	 * to 4 and leave mapStart at 5. More tiles are asked for once the position is within mapAhead
	 * of mapEnd.
	 */
	public void updateMaps(GeoPoint position) {
		synchronized(mapLock) {
			if (!mapsActive) {
				return;
			}
			loadedIndex = -1;
			for (int i = mapCursor;i<mapEnd;i++) {
				if (maps[i] != null && maps[i].bounds.contains(position)) {
					loadedIndex = i;
					mapCursor = i;
					break;
				}
			}
			if (loadedIndex == -1) {
				for (int i = mapCursor - 1;i>=mapStart;i--) {
					if (maps[i] != null && maps[i].bounds.contains(position)) {
						loadedIndex = i;
						mapCursor = i;
						break;
					}
				}
			}
			if (loadedIndex != -1) {
				int retain = 10;
				if (loadedIndex - mapStart > retain) {
					for (int i=mapStart;i<loadedIndex - retain;i++) {
						if (maps[i] != null) {
							maps[i].release();
							maps[i] = null;
						}
						mapStart++;
					}
				}
				if (mapEnd < maps.length && loadedIndex + mapAhead > mapEnd) {
					requestMaps();
				}
			} else if (state == 3) {
				if (mapEnd < maps.length) {
					requestMaps();
				}
			}
		}
	}
	
	/**
	 * Returns at most 20 tiles, terminated by null in an array of 21. The tile under the position
	 * comes first; if it does not cover the filter, the scan walks forward and then backward, each
	 * direction stopping at the first tile outside it. On an exception, the tiles gathered so far
	 * are returned.
	 */
	public MapTile[] collectMaps(GeoPoint pos, MapFilter filter) {
		synchronized(mapLock) {
			MapTile[] result = new MapTile[21];
			if (mapEnd == 0) {
				result[0] = null;
				return result;
			}
			int i=0;
			boolean drawn = false;
			try {
				if (loadedIndex != -1) {
					drawn = true;
					MapTile dMap = maps[loadedIndex];
					dMap.touch();
					result[i++] = dMap;
				}
				if ((!drawn) || (!result[0].bounds.covers(filter))) {
					for (int j= drawn? loadedIndex+1: mapCursor;j<mapEnd && i<20;j++) {
						MapTile map = maps[j];
						if (!map.bounds.intersects(filter)) {
							break;
						}
						map.touch();
						result[i++] = map;
					}
					for (int j= mapCursor-1;j>=mapStart && i<20;j--) {
						MapTile map = maps[j];
						if (!map.bounds.intersects(filter)) {
							break;
						}
						map.touch();
						result[i++] = map;
					}
				}
			} 
			catch (Exception e) {
				Lightpilot.logError("collectMaps", e);
			}
			result[i++] = null;
			return result;
		}
	}
	
	/**
	 * Answers the via-stop popups: 156 shows the cleared stop's details, 600 recalculates and 155
	 * drops the stop.
	 */
	public void handleCommand(short command) {
		switch (command) {
		case 156:
			MapItem stop = pendingStop;
			clearStop();
			ItemDetailScreen.showItem(stop, true, 2);
			break;
		case 600:
			startRoute(route.getDestinations(), route.type, true);
			break;
		case 155:
			clearStop();
			break;
		}
	}
	
	/**
	 * Removes the stop from the route and the travel plan and re-saves the remaining destinations;
	 * it does nothing when no stop is pending.
	 */
	private void clearStop() {
		if (pendingStop != null) {
			route.removeStop(pendingStop);
			TravelPlanScreen.removeFromPlan(pendingStop);
			RouteScreen.destinations = route.getDestinations();
			pendingStop = null;			
		}
	}

	public boolean isSpecialRoute() {
		return ((route != null) && (route.type == 7));
	}

	
}
