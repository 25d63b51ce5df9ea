/*
 * Computes a walking route through a building and returns it as route steps. build parses the
 * graph into parallel vertex lists and a symmetric weighted adjacency map, leaving out links the
 * accessibility mode forbids and noting each one as a restriction. join adds the start and end as
 * extra vertices on their nearest links, and shortestPaths runs Dijkstra from the start. The path
 * read back through the predecessor array becomes a list of points, which toSteps cuts into legs.
 * Vertices are only ever appended, so every index stays valid.
 */
package es.zaltaren.sdk.internal;

import es.zaltaren.sdk.directions.DirectionsRequest;
import es.zaltaren.sdk.model.cartography.Floor;
import es.zaltaren.sdk.model.cartography.Point;
import es.zaltaren.sdk.model.directions.RouteStep;
import es.zaltaren.sdk.model.location.CartesianCoordinate;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shortest route over the building's path graph ({"nodes":[{"id","floor_id","x","y"}],
 * "links":[{"origin","destination","accessible"}]}). The start and the end join the graph at the
 * nearest point of a link on their floor; a floor change costs its horizontal length plus
 * FLOOR_CHANGE_COST metres per level.
 */
public class RouteGraphBuilder {
    public static class NoGraphException extends Exception {
        public NoGraphException(String message) {
            super(message);
        }
    }

    /**
     * Example: nodes 3 apart horizontally on levels 0 and 2 are joined at a cost of 3 + 2 × 5 =
     * 13, so routes avoid needless level changes.
     */
    static final double FLOOR_CHANGE_COST = 5.0;

    public final Building building;
    /**
     * Maps a floor identifier to its level, read once from the building; floors missing here get
     * no level penalty.
     */
    private final Map<String, Integer> levels = new HashMap<>();
    private final List<String> floorOf = new ArrayList<>();
    private final List<CartesianCoordinate> position = new ArrayList<>();
    private final List<Map<Integer, Double>> edges = new ArrayList<>();

    public RouteGraphBuilder(Building building) {
        this.building = building;
        for (Floor floor : building.floors) {
            levels.put(floor.getIdentifier(), floor.getLevel());
        }
    }

    public Map<String, Object> build(String graphJson, DirectionsRequest request) throws NoGraphException {
        List<String> restrictions = new ArrayList<>();
        List<int[]> links = new ArrayList<>();
        try {
            // A null or empty graph is parsed as an empty object, so it ends in the no-graph error
            // below.
            JSONObject graph = new JSONObject(graphJson == null || graphJson.isEmpty() ? "{}" : graphJson);
            JSONArray nodes = graph.optJSONArray("nodes");
            if (nodes == null || nodes.length() == 0) {
                throw new NoGraphException("The building has no path graph");
            }
            Map<String, Integer> index = new HashMap<>();
            for (int i = 0; i < nodes.length(); i++) {
                JSONObject node = nodes.getJSONObject(i);
                index.put(node.getString("id"), addVertex(node.getString("floor_id"), new CartesianCoordinate(node.getDouble("x"), node.getDouble("y"))));
            }
            JSONArray linkArray = graph.optJSONArray("links");
            for (int i = 0; linkArray != null && i < linkArray.length(); i++) {
                JSONObject link = linkArray.getJSONObject(i);
                Integer a = index.get(link.getString("origin"));
                Integer b = index.get(link.getString("destination"));
                if (a == null || b == null) {
                    continue;
                }
                // A link without accessible counts as accessible; other modes keep every link.
                if (request.getAccessibilityMode() == DirectionsRequest.AccessibilityMode.ONLY_ACCESSIBLE && !link.optBoolean("accessible", true)) {
                    restrictions.add("link " + link.getString("origin") + "-" + link.getString("destination") + " is not accessible");
                    continue;
                }
                // links holds only the links that entered the graph, which are the ones join may
                // attach the ends to.
                links.add(new int[]{a, b});
                connect(a, b);
            }
        } catch (JSONException e) {
            // Any missing or mistyped field, such as a node without x, surfaces as a
            // NoGraphException carrying the JSON message.
            throw new NoGraphException(e.getMessage());
        }
        Point from = request.getFrom();
        Point to = request.getTo();
        // The start is joined first, so when the end lands on the same link, it can be connected
        // straight to the start's vertex.
        int start = join(from, links);
        int end = join(to, links);
        int[] previous = shortestPaths(start);
        // previous[end] stays -1 when Dijkstra never reached the end, that is, when the end lies
        // in a part of the graph the start cannot reach.
        if (start != end && previous[end] < 0) {
            throw new NoGraphException("No path joins the two points");
        }
        List<Integer> path = new ArrayList<>();
        // Walks back from the end through previous and stops after adding the start; for end ← n ←
        // start, the path becomes [start, n, end].
        for (int v = end; v != -1; v = v == start ? -1 : previous[v]) {
            path.add(0, v);
        }
        // The ends keep their cartesian coordinate, which the indications' headings need.
        List<Point> points = new ArrayList<>();
        // The request's own points wrap the path, so the first leg runs from the start point to
        // its projection onto the graph.
        points.add(new Point(from.getBuildingIdentifier(), from.getFloorIdentifier(), from.getCoordinate(), cartesian(from)));
        for (int v : path) {
            points.add(toPoint(v));
        }
        points.add(new Point(to.getBuildingIdentifier(), to.getFloorIdentifier(), to.getCoordinate(), cartesian(to)));
        Map<String, Object> result = new HashMap<>();
        result.put("restrictions", restrictions);
        result.put("oldSteps", toSteps(points));
        return result;
    }

    private int addVertex(String floorId, CartesianCoordinate c) {
        floorOf.add(floorId);
        position.add(c);
        edges.add(new HashMap<>());
        return position.size() - 1;
    }

    private double cost(int a, int b) {
        double horizontal = CartesianGeometry.distance(position.get(a), position.get(b));
        Integer la = levels.get(floorOf.get(a));
        Integer lb = levels.get(floorOf.get(b));
        // If either floor has no known level, only the horizontal distance counts.
        return horizontal + (la == null || lb == null ? 0 : Math.abs(la - lb) * FLOOR_CHANGE_COST);
    }

    private void connect(int a, int b) {
        double c = cost(a, b);
        // Edges are undirected: both directions get the same cost, and connecting a pair again
        // overwrites it.
        edges.get(a).put(b, c);
        edges.get(b).put(a, c);
    }

    private CartesianCoordinate cartesian(Point point) {
        return building.toCartesian(point);
    }

    /** Adds the point's projection on the nearest link of its floor, joined to both ends of that link. */
    private int join(Point point, List<int[]> links) throws NoGraphException {
        CartesianCoordinate p = cartesian(point);
        int[] best = null;
        CartesianCoordinate bestProjection = null;
        double bestDistance = Double.MAX_VALUE;
        for (int[] link : links) {
            // Only links with both ends on the point's floor are candidates, and the point's floor
            // identifier must not be null. When distances are equal, the first link found wins.
            if (!point.getFloorIdentifier().equals(floorOf.get(link[0])) || !point.getFloorIdentifier().equals(floorOf.get(link[1]))) {
                continue;
            }
            CartesianCoordinate projection = CartesianGeometry.closestPointOnSegment(position.get(link[0]), position.get(link[1]), p);
            double d = CartesianGeometry.distance(projection, p);
            if (d < bestDistance) {
                bestDistance = d;
                best = link;
                bestProjection = projection;
            }
        }
        if (best == null) {
            // A floor without any usable link ends the build, including a floor whose links were
            // all removed as inaccessible.
            throw new NoGraphException("No path on floor " + point.getFloorIdentifier());
        }
        int v = addVertex(point.getFloorIdentifier(), bestProjection);
        connect(v, best[0]);
        connect(v, best[1]);
        for (int other = 0; other < v; other++) {
            // A second joined point on the same link is reachable directly along it.
            if (edges.get(other).containsKey(best[0]) && edges.get(other).containsKey(best[1]) && other != best[0] && other != best[1]
                    && !isNode(other, links)) {
                connect(v, other);
            }
        }
        return v;
    }

    private boolean isNode(int v, List<int[]> links) {
        for (int[] link : links) {
            if (link[0] == v || link[1] == v) {
                return true;
            }
        }
        return false;
    }

    private int[] shortestPaths(int start) {
        double[] dist = new double[position.size()];
        int[] previous = new int[position.size()];
        Arrays.fill(dist, Double.MAX_VALUE);
        Arrays.fill(previous, -1);
        dist[start] = 0;
        PriorityQueue<double[]> queue = new PriorityQueue<>((x, y) -> Double.compare(x[1], y[1]));
        queue.add(new double[]{start, 0});
        while (!queue.isEmpty()) {
            double[] head = queue.poll();
            int u = (int) head[0];
            // Stale entries, queued before a shorter distance was found, are skipped, so each
            // vertex expands once with its final distance.
            if (head[1] > dist[u]) {
                continue;
            }
            for (Map.Entry<Integer, Double> e : edges.get(u).entrySet()) {
                double d = dist[u] + e.getValue();
                if (d < dist[e.getKey()]) {
                    dist[e.getKey()] = d;
                    previous[e.getKey()] = u;
                    queue.add(new double[]{e.getKey(), d});
                }
            }
        }
        return previous;
    }

    private Point toPoint(int v) {
        CartesianCoordinate c = position.get(v);
        return new Point(building.getIdentifier(), floorOf.get(v), building.toCoordinate(c), c);
    }

    /** One step per leg between consecutive distinct points. */
    private List<RouteStep> toSteps(List<Point> points) {
        List<Point[]> legs = new ArrayList<>();
        List<Double> lengths = new ArrayList<>();
        double total = 0;
        for (int i = 1; i < points.size(); i++) {
            Point a = points.get(i - 1);
            Point b = points.get(i);
            double d = CartesianGeometry.distance(cartesian(a), cartesian(b));
            // Zero-length legs on one floor are dropped, such as a start that already lies on its
            // link and its own projection. A leg that only changes floor stays even at zero
            // length. Lengths are horizontal only, without the floor cost.
            if (d < 1e-6 && a.getFloorIdentifier().equals(b.getFloorIdentifier())) {
                continue;
            }
            legs.add(new Point[]{a, b});
            lengths.add(d);
            total += d;
        }
        List<RouteStep> steps = new ArrayList<>();
        double remaining = total;
        for (int i = 0; i < legs.size(); i++) {
            // remaining counts down from the total: for legs of 3 and 4, the steps get remaining
            // values of 7 and 4; the first and last steps are flagged.
            steps.add(new RouteStep(i, legs.get(i)[0], legs.get(i)[1], lengths.get(i), remaining, i == 0, i == legs.size() - 1));
            remaining -= lengths.get(i);
        }
        return steps;
    }
}
