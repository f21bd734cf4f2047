// Stand-in for play-services-maps 16 (com.google.android.gms.maps.model): a marker kept by the GoogleMap
// stand-in.
package com.google.android.gms.maps.model;

public final class Marker {

    private final MarkerOptions options;

    public Marker(MarkerOptions options) {
        this.options = options;
    }

    @Override
    public String toString() {
        StringBuilder s = new StringBuilder();
        if (options.getTitle() != null && options.getTitle().length() > 0) {
            s.append(options.getTitle()).append(' ');
        }
        if (options.getSnippet() != null && options.getSnippet().length() > 0) {
            s.append('(').append(options.getSnippet()).append(") ");
        }
        s.append('@').append(options.getPosition());
        return s.toString();
    }
}
