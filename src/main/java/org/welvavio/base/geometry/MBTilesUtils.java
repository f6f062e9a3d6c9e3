package org.welvavio.base.geometry;

public class MBTilesUtils {

    public static double[] parseSWLonLatFromFilename(String filename){
        // the last three dash-separated tokens are latitude, longitude and the quarter-degree offsets
        String[] filenameTokens = filename.split("-");
        // With five tokens, latitude, longitude and offsets sit one place further right.
        int i = filenameTokens.length == 5 ? 2 : 1;
        int decimalParts = Integer.parseInt(filenameTokens[i + 2]);
        // The tens digit steps latitude and the units digit steps longitude: "21" adds 0.5 to
        // latitude and 0.25 to longitude.
        return new double[] {parseLongitude(filenameTokens[i + 1], decimalParts % 10), parseLatitude(filenameTokens[i], decimalParts / 10)};
    }

    public static double parseLatitude(String token, int decimalParts) {
        // Only an 's' prefix means south. For example, "s34" with 1 gives -(34 + 0.5) = -34.5.
        if(token.charAt(0) == 's') {
            // southern latitudes are negated and shifted by one extra quarter-degree step
            return (Integer.parseInt(token.substring(1)) + (decimalParts + 1) * 0.25) * -1.0;
        }else{
            return Integer.parseInt(token) + decimalParts * 0.25;
        }
    }

    public static double parseLongitude(String token, int decimalParts) {
        // Only an 'e' prefix is positive; any other token parses whole. For example, "118" with 3
        // gives -119.0.
        if (token.charAt(0) == 'e') {
            return Integer.parseInt(token.substring(1)) + decimalParts * 0.25;
        }else{
            // western longitudes are negated and shifted by one extra quarter-degree step
            return (Integer.parseInt(token) + (decimalParts + 1) * 0.25) * -1.0;
        }

    }

    /**
     * Reads the text between the first two dashes and uses it only when it ends in 'm'. For
     * example, "-30m-" gives 30; otherwise the result is Integer.MAX_VALUE.
     */
    public static int parseMBTilesFileResolution(String filename){
        int startIndex = filename.indexOf("-") + 1;
        int endIndex = filename.indexOf("-", startIndex) - 1;
        if(endIndex >= 0 && filename.charAt(endIndex) == 'm') {
            return Integer.parseInt(filename.substring(startIndex, endIndex));
        }else{
            return Integer.MAX_VALUE;
        }
    }


}
