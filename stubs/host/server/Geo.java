// Stand-in server (host side, JDK only): distance on the globe for the stand-in's "nearest" answers
// (places, cinemas).
package server;

final class Geo {

    private Geo() {
    }

    /** Great-circle distance in metres. */
    static double distance(double lat1, double lng1, double lat2, double lng2) {
        double r = 6371000;
        double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 2 * r * Math.asin(Math.min(1, Math.sqrt(a)));
    }

    /** "350 metre" / "2,4 kilometre". */
    static String spoken(double metres) {
        if (metres < 1000) return Math.round(metres / 10) * 10 + " metre";
        return String.format(java.util.Locale.forLanguageTag("tr"), "%.1f kilometre", metres / 1000);
    }
}
