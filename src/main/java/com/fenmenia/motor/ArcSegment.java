/*
 * Describes one segment between two Tuning endpoints, either straight or a circular arc. setAngle
 * turns a sweep in degrees into cotHalfAngle, and computeNormal must run after it to derive either
 * the arc's centre, radius and end tangents or the straight segment's unit normal.
 */
package com.fenmenia.motor;

final class ArcSegment {
    private static final double MIN_ANGLE = 0.17435839227423353;
    private static final double MAX_ANGLE = 5.934119456780721;

    Tuning start, end;
    double centerX, centerY, radius;
    double bias = 0.0, bCoef = 1.0;
    boolean vis = true;
    double cotHalfAngle = Double.POSITIVE_INFINITY, tangentStartX, tangentStartY, tangentEndX, tangentEndY, normalX, normalY;
    int color = 0, cMask = 63, cGroup = 32;

    /**
     * A negative angle swaps the endpoints and flips bias, so the rest sees a positive
     * sweep. Outside the open range MIN_ANGLE..MAX_ANGLE, cotHalfAngle keeps its prior value,
     * which starts infinite.
     */
    void setAngle(double degrees) {
        // degrees to radians
        double angle = degrees * 0.017453292519943295;
        if (0.0 > angle) {
            angle = -angle;
            Tuning tmp = start;
            start = end;
            end = tmp;
            bias = -bias;
        }
        if (angle > MIN_ANGLE && angle < MAX_ANGLE)
            cotHalfAngle = 1.0 / StrictMath.tan(angle / 2);
    }

    void computeNormal() {
        // An infinite cotHalfAngle means a straight segment.
        if (!Double.isInfinite(cotHalfAngle)) {
            double midX = (end.x - start.x) * 0.5;
            double midY = (end.y - start.y) * 0.5;
            // The centre is the chord midpoint plus the half-chord turned a quarter turn times
            // cotHalfAngle; start (0,0), end (2,0) at 90 degrees gives cot 1, centre (1,1), radius
            // √2.
            centerX = start.x + midX + -midY * cotHalfAngle;
            centerY = start.y + midY + midX * cotHalfAngle;
            double offsetX = start.x - centerX;
            double offsetY = start.y - centerY;
            radius = Math.sqrt(offsetX * offsetX + offsetY * offsetY);

            tangentStartX = -(start.y - centerY);
            tangentStartY = start.x - centerX;
            tangentEndX = -(centerY - end.y);
            tangentEndY = centerX - end.x;

            // A non-positive cot means a sweep of about half a turn or more, so the tangents are
            // reversed.
            if (0.0 >= cotHalfAngle) {
                tangentStartX = -tangentStartX;
                tangentStartY = -tangentStartY;
                tangentEndX = -tangentEndX;
                tangentEndY = -tangentEndY;
            }
        } else {
            // The normal is the chord, end minus start, turned a quarter turn and divided by its
            // length.
            double deltaX = start.x - end.x;
            double deltaY = -(start.y - end.y);
            double length = Math.sqrt(deltaY * deltaY + deltaX * deltaX);
            normalX = deltaY / length;
            normalY = deltaX / length;
        }
    }
}
