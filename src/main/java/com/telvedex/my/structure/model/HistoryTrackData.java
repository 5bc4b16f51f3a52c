package com.telvedex.my.structure.model;

import com.baidu.mapapi.model.LatLng;

import java.util.ArrayList;
import java.util.List;

/**
 * The track history answer of the trace service, read through Gson:
 * {"status":0,"points":[{"location":[lng,lat]}]}.
 */
public class HistoryTrackData {

	private int status;
	private List<Point> points;

	static class Point {
		double[] location;
	}

	public int getStatus() {
		return status;
	}

	/** The points as LatLng, or null when the answer has none. */
	public List<LatLng> getListPoints() {
		if (points == null) {
			return null;
		}
		List<LatLng> list = new ArrayList<LatLng>();
		for (Point p : points) {
			// A null point, or one with fewer than two coordinates, is skipped, so the list can be
			// shorter than points, or empty.
			if (p != null && p.location != null && p.location.length >= 2) {
				// The server gives [lng, lat] and LatLng takes (lat, lng). For [116.4, 39.9],
				// latitude is 39.9.
				list.add(new LatLng(p.location[1], p.location[0]));
			}
		}
		return list;
	}
}
