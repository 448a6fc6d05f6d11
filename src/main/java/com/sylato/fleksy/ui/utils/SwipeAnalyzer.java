/*
 * Scores a touch stroke and decides whether to flag it. analyzeStroke first resets the per-stroke
 * fields. It then walks each pair of consecutive points and uses MathUtils distance and angle
 * values to update run counters, a list of step distances and a running score. At the end it adds
 * bonuses, scales the score down for long strokes with no direction change, and sets the node's
 * flag when the score reaches the acceptance limit. Every limit is read from a label-keyed map
 * that setSize fills from the view size, so setSize must run before analyzeStroke. Several private
 * helpers reproduce single steps of that walk against the same fields.
 */
package com.sylato.fleksy.ui.utils;

import com.sylato.fleksy.api.TouchPoint;
import com.sylato.fleksy.ui.utils.TouchGestureHandler.Direction;
import com.sylato.fleksy.utils.GestureNode;
import com.sylato.fleksy.utils.MathUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * Scoring state lives in instance fields and is overwritten at the start of each analyzeStroke
 * call, so one instance can analyze only one stroke at a time.
 */
public abstract class SwipeAnalyzer {
    /**
     * Holds the previous step's distance, not an angle; it is compared with the current distance
     * in the fast and slow run checks.
     */
    private double prevAngle;
    private boolean dirChanged;
    /**
     * Holds the previous step's direction value from MathUtils.angleOf, and the next step's turn
     * is measured against it; it is 0 for the first step.
     */
    private double prevCross;
    private boolean inSlowRun;
    private boolean inFastRun;
    private int slowCount;
    private int zeroRun;
    private float score;
    /**
     * Sum of turn values above the labels[9] limit, read as totalRad after the walk; it is cleared
     * whenever a fast run toggles off.
     */
    private double fastSum;
    private double meanAngle;
    /**
     * Sum of the distances of type-0 segments that were folded into a still run, not an angle.
     */
    private float totalAngle;
    /**
     * Per-step distances collected during the walk; their sum, average and spread drive the
     * end-of-stroke bonuses.
     */
    private List<Double> angles = new ArrayList<>();
    /**
     * Keyed by the labels array; analyzeStroke unboxes values from it directly, so a missing key
     * raises a NullPointerException.
     */
    private HashMap<String, Float> thresholds = new HashMap<>();
    private StringBuilder report = new StringBuilder();
    private String summary;
    private double prevDist;
    private float minDuration;
    private float maxSpeed;
    private float minSpeed;
    private float avgSpeed;
    private boolean accepted;
    private float width;
    private float height;
    private long durationMs;
    /**
     * Distance bound shared by the fast-run and slow-run checks.
     */
    private final float tolerance;
    private static final String[] labels = new String[]{"Max Combo", "Good Time", "Max WTF", "Min Total Err", "Mid Total Err", "Max Total Err", "Max Standard Deviation", "Avg Ratio", "Ghost Speed", "Min Delta Rad", "Max Delta Rad", "Min Avg Ln", "Max Swipe Ln", "Good Swipe Ln", "Jump Length"};
    private float maxCurve;
    private float minRatio;
    private float spareK;
    private float spareL;
    private float spareM;
    private float spareN;
    private float minCurve;
    private float minAvgLen;
    private float maxSwipeLen;
    private float goodSwipeLen;
    private float jumpLen;
    private boolean extraFlag;
    private TouchPoint currentPoint;
    private TouchPoint nextPoint;
    private Direction lastDirection;
    private Direction pendingDirection;
    private int dirRun;

    public SwipeAnalyzer(float tolerance) {
        this.tolerance = tolerance;
    }

    /**
     * Returns a fixed negative fallback instead of null when the label is missing.
     */
    private float getThreshold(String label) {
        return this.thresholds.containsKey(label) ? (float) this.thresholds.get(label) : -404.0F;
    }

    private void setThreshold(String label, float value) {
        this.thresholds.put(label, value);
    }

    /**
     * Length limits come from the view size. With w3d false, w=1080 and h=400 give jumpLen 154.3,
     * goodSwipeLen 200, maxSwipeLen 405 and minAvgLen 10. With w3d true, the same size gives 135,
     * 50 and 360.
     */
    protected final void setSize(float w, float h, boolean w3d) {
        this.width = w;
        this.height = h;
        if (w3d ) {
            this.jumpLen = w / 8.0F;
            this.goodSwipeLen = h / 8.0F;
            this.maxSwipeLen = w / 3.0F;
        } else {
            this.jumpLen = w / 7.0F;
            this.goodSwipeLen = h / 2.0F;
            this.maxSwipeLen = w * 3.0F / 8.0F;
        }

        this.minAvgLen = h / 40.0F;
        // The map is rebuilt from scratch, so every label holds a value after this call, including
        // the four size-derived ones.
        if (!this.thresholds.isEmpty()) {
            this.thresholds.clear();
        }

        this.thresholds.put(labels[0], 3.0F);
        this.thresholds.put(labels[1], 250.0F);
        this.thresholds.put(labels[2], 4.0F);
        this.thresholds.put(labels[3], 0.785F);
        this.thresholds.put(labels[4], 1.57F);
        this.thresholds.put(labels[5], 3.14F);
        this.thresholds.put(labels[6], 16.0F);
        this.thresholds.put(labels[7], 0.9F);
        this.thresholds.put(labels[8], 0.7F);
        this.thresholds.put(labels[9], 0.174F);
        this.thresholds.put(labels[10], 0.785F);
        this.thresholds.put(labels[11], this.minAvgLen);
        this.thresholds.put(labels[12], this.maxSwipeLen);
        this.thresholds.put(labels[13], this.goodSwipeLen);
        this.thresholds.put(labels[14], this.jumpLen);
    }

    /**
     * Restores the same table as setSize, reusing the size-derived lengths already stored without
     * recomputing them.
     */
    private void loadDefaults() {
        if (!this.thresholds.isEmpty()) {
            this.thresholds.clear();
        }

        this.thresholds.put(labels[0], 3.0F);
        this.thresholds.put(labels[1], 250.0F);
        this.thresholds.put(labels[2], 4.0F);
        this.thresholds.put(labels[3], 0.785F);
        this.thresholds.put(labels[4], 1.57F);
        this.thresholds.put(labels[5], 3.14F);
        this.thresholds.put(labels[6], 16.0F);
        this.thresholds.put(labels[7], 0.9F);
        this.thresholds.put(labels[8], 0.7F);
        this.thresholds.put(labels[9], 0.174F);
        this.thresholds.put(labels[10], 0.785F);
        this.thresholds.put(labels[11], this.minAvgLen);
        this.thresholds.put(labels[12], this.maxSwipeLen);
        this.thresholds.put(labels[13], this.goodSwipeLen);
        this.thresholds.put(labels[14], this.jumpLen);
    }

    private String getReport() {
        return this.report.toString();
    }

    /**
     * Runs a full analysis first, because analyzeStroke empties the report buffer before scoring.
     */
    private String buildReport(GestureNode n) {
        analyzeStroke(n);
        return this.report.toString();
    }

    protected final GestureNode analyzeStroke(GestureNode n) {
        // Every counter is reset here, so scores never carry over from one stroke to the next.
        this.pendingDirection = Direction.UNDEFINED;
        this.lastDirection = Direction.UNDEFINED;
        this.dirChanged = false;
        this.inSlowRun = false;
        this.inFastRun = false;
        this.accepted = false;
        this.zeroRun = 0;
        this.slowCount = 0;
        this.score = 0.0F;
        this.fastSum = 0.0D;
        this.meanAngle = 0.0D;
        this.prevAngle = 0.0D;
        this.prevCross = 0.0D;
        this.totalAngle = 0.0F;
        this.prevDist = 0.0D;
        this.angles.clear();
        this.report.setLength(0);
        List<TouchPoint> pts = n.getPoints();
        // strokes with two points or fewer are accepted without analysis
        boolean tooFewPoints = this.checkPointCount(pts.size());

        if (!tooFewPoints) {
            // Elapsed time between the first and last point, in the units returned by
            // TouchPoint.getTime.
            this.durationMs = n.getLastPoint().getTime() - n.getFirstPoint().getTime();

            // The loop stops one short of the end because each step pairs point i with point i+1.
            for (int i = 0; i < pts.size() - 1; ++i) {
                this.currentPoint = (TouchPoint) pts.get(i);
                this.nextPoint = (TouchPoint) pts.get(i + 1);
                float dx = MathUtils.subtract(this.nextPoint.x, this.currentPoint.x);
                float dy = MathUtils.subtract(this.nextPoint.y, this.currentPoint.y);
                double currentDist = MathUtils.magnitude(dx, dy);
                // The y difference is negated before the angle is taken, so upward screen motion
                // gives a positive y component.
                double currentAngle = MathUtils.angleOf(dx, -dy);
                double deltaAngle = MathUtils.angleDifference(currentAngle, this.prevCross);
                // The turn is rounded to three decimals, so a turn of 0.0004 becomes 0.0 and
                // counts as no turn in the still-run test below.
                double adjustedDelta = (double) Math.round(deltaAngle * 1000.0D) / 1000.0D;
                boolean sameAsLast;
                // A type-0 point that does not turn continues a still run: its distance is kept
                // and added to totalAngle, and marking the next point type 0 lets the run carry
                // into the next step. The step then skips the motion checks.
                if (this.currentPoint.getType() == 0 && adjustedDelta <= 0.0D) {
                    if (currentDist > 0.0D) {
                        this.angles.add(currentDist);
                    }

                    this.totalAngle = (float) ((double) this.totalAngle + currentDist);
                    this.nextPoint.setType(0);
                    sameAsLast = true;
                } else {
                    // Outside a still run, only a zero-length step is skipped.
                    sameAsLast = currentDist == 0.0D;
                }

                if (!sameAsLast) {
                    this.angles.add(currentDist);
                    int type = this.currentPoint.getType();
                    // Turns above labels[9] (0.174) count toward totalRad, but only for non-zero
                    // steps that start on a point of non-zero type.
                    if (deltaAngle > (double) (Float) this.thresholds.get(labels[9]) && type != 0 && currentDist > 0.0D) {
                        this.fastSum += deltaAngle;
                    }

                    int t = this.currentPoint.getType();
                    double prevDir = this.prevAngle;
                    // The motion checks below run only for type-1 points.
                    if (t == 1) {
                        if (deltaAngle == 0.0D) {
                            ++this.zeroRun;
                            // The test is an equality check, so a run of zero-turn steps adds 0.5
                            // once, when it reaches exactly labels[0] (3) steps; a run of 5 still
                            // adds only 0.5.
                            if ((float) this.zeroRun == (Float) this.thresholds.get(labels[0])) {
                                this.score += 0.5F;
                            }
                        } else {
                            this.zeroRun = 0;
                        }

                        // A sharp turn (at least labels[10], 0.785) between two steps that are
                        // both longer than tolerance toggles inFastRun, and toggling off clears
                        // totalRad. Any other step ends an open fast run and adds 1 to the score.
                        if (!(deltaAngle >= (double) (Float) this.thresholds.get(labels[10])) || !(currentDist > (double) this.tolerance) || !(prevDir > (double) this.tolerance)) {
                            if (this.inFastRun) {
                                ++this.score;
                                this.inFastRun = false;
                            }
                        } else {
                            this.inFastRun = !this.inFastRun;
                            if (!this.inFastRun) {
                                this.fastSum = 0.0D;
                            }
                        }

                        // The first short, non-zero step that is not much longer than the previous
                        // one only opens a slow run; each further such step adds to slowCount.
                        // Four qualifying steps in a row therefore give slowCount 3.
                        if (currentDist - prevDir < (double) this.tolerance && currentDist < (double) this.tolerance && currentDist > 0.0D) {
                            if (this.inSlowRun) {
                                ++this.slowCount;
                            } else {
                                this.inSlowRun = true;
                            }
                        } else {
                            this.inSlowRun = false;
                        }
                    }
                }

                // The direction is taken from the reversed vector (current minus next), with the
                // third argument false.
                Direction dir = TouchGestureHandler.directionOf(MathUtils.subtract(this.currentPoint.x, this.nextPoint.x), MathUtils.subtract(this.currentPoint.y, this.nextPoint.y), false);
                float nx = this.nextPoint.x;
                float ny = this.nextPoint.y;
                // direction changes only count while the point stays inside the view
                if (!(nx <= 0.0F) && !(nx >= this.width) && !(ny <= 0.0F) && !(ny >= this.height) && dir != Direction.UNDEFINED) {

                    if (dir != this.lastDirection) {
                        this.dirRun = 0;
                    }

                    // A new direction must hold for 3 steps before it replaces pendingDirection.
                    // Example: three RIGHT steps set pending to RIGHT with no score, because
                    // pending was UNDEFINED. A later RIGHT step resets dirRun. Three UP steps
                    // after that raise dirRun 1, 2, 3, add 1 to the score and set dirChanged.
                    if (dir != this.pendingDirection) {
                        ++this.dirRun;
                        if (this.dirRun == 3) {
                            if (this.pendingDirection != Direction.UNDEFINED) {
                                ++this.score;
                                this.dirChanged = true;
                            }

                            this.pendingDirection = dir;
                        }

                    } else {
                        this.dirRun = 0;
                    }
                }

                if (this.currentPoint.getType() == 0) {
                    int t = this.currentPoint.getType();
                    double rad = this.prevCross;
                    double prevDistz = this.prevDist;
                    float x = this.currentPoint.x;
                    float y = this.currentPoint.y;
                    double prevAnglez = this.prevAngle;
                    Direction prevDirz = Direction.UNDEFINED;
                }

                if (this.nextPoint.getType() != 0) {
                    int nextIndex = i + 1;
                    float nextx = this.nextPoint.x;
                    float nexty = this.nextPoint.y;
                }

                // The carried values are the current distance, the current direction value and the
                // current turn; the next step reads these as its previous values.
                this.prevAngle = currentDist;
                this.prevCross = currentAngle;
                this.lastDirection = dir;
                this.prevDist = deltaAngle;
            }

            double totalRad = this.fastSum;
            // meanAngle holds the value of MathUtils.sumValues over the distances and is used
            // below as a total, not as an average.
            this.meanAngle = MathUtils.sumValues(this.angles);
            // With more than two distances, the full bonus scoring runs; otherwise only the
            // tail-length test further down applies.
            if (this.angles.size() > 2) {
                MathUtils.accumulateScaled(this.angles, (Float) this.thresholds.get(labels[8]));
                double averageLen = MathUtils.divideByInt(this.meanAngle, this.angles.size());
                double stdDev = MathUtils.standardDeviation(this.angles);
                double longestStroke = this.meanAngle;
                // Slow-run steps are added to the score when any of three conditions holds: the
                // average step exceeds labels[11], totalRad exceeds labels[5], or the total
                // distance is below labels[13].
                if ((averageLen > (double) (Float) this.thresholds.get(labels[11]) || totalRad > (double) (Float) this.thresholds.get(labels[5]) || longestStroke < (double) (Float) this.thresholds.get(labels[13])) && this.slowCount > 0) {
                    this.score += (float) this.slowCount;
                }

                // Example: score 2 and totalRad 3.64 gives 3 after the first bonus, then 3 + (3.64
                // - 3.14) = 3.5, rounded to one decimal.
                if (totalRad > (double) (Float) this.thresholds.get(labels[4])) {
                    ++this.score;
                    if (totalRad > (double) (Float) this.thresholds.get(labels[5]) && averageLen > (double) (Float) this.thresholds.get(labels[11])) {
                        this.score = (float) ((double) this.score + (totalRad - (double) (Float) this.thresholds.get(labels[5])));
                        this.score = (float) Math.round(this.score * 10.0F) / 10.0F;
                    }
                }

                List deltas = this.angles;

                // Each step longer than labels[14] (jumpLen) adds 1.
                for (int score2 = 0; score2 < deltas.size(); ++score2) {
                    double i = (Double) deltas.get(score2);
                    if (i > (double) (Float) this.thresholds.get(labels[14])) {
                        ++this.score;
                    }
                }

                // Folded still-run distance adds 1 when totalRad exceeds labels[4]; above
                // labels[5], the whole totalAngle is added as well.
                if (this.totalAngle > 0.0F && totalRad > (double) (Float) this.thresholds.get(labels[4])) {
                    ++this.score;
                    if (totalRad > (double) (Float) this.thresholds.get(labels[5])) {
                        this.score += this.totalAngle;
                    }
                }

                // This branch only runs with more than two distances, so both indices exist. The
                // 0.5 bonus applies when the last two steps together are no longer than 0.9 of the
                // average step.
                int lastIndex = this.angles.size() - 1;
                double endSum = (Double) this.angles.get(lastIndex) + (Double) this.angles.get(lastIndex - 1);
                double endLimit = averageLen * (double) (Float) this.thresholds.get(labels[7]);
                if (endSum <= endLimit) {
                    this.score += 0.5F;
                }

                if (stdDev >= (double) (Float) this.thresholds.get(labels[6])) {
                    ++this.score;
                }

                // The return value is ignored here, so the 1.5 divisor and the ratio divisor below
                // can both apply to the same stroke.
                double dir3 = n.getAngleForward();
                this.dampenScore(dir3, this.meanAngle);
                // With no confirmed direction change, a total longer than goodSwipeLen divides the
                // score by the excess ratio: a total of 600 with goodSwipeLen 200 divides the
                // score by 3.
                if (this.meanAngle > (double) (Float) this.thresholds.get(labels[13]) && !this.dirChanged) {
                    this.score = (float) ((double) this.score / (this.meanAngle / (double) (Float) this.thresholds.get(labels[13])));
                }

                // The stroke is accepted once the score reaches labels[2] (4).
                if (this.score < (Float) this.thresholds.get(labels[2])) {
                    this.accepted = false;
                } else {
                    this.accepted = true;
                }
            } else {
                // With one or two distances, the stroke is accepted only when the last step is
                // under a quarter of their sum and dampenScore does not fire. For example, [100,
                // 20] passes because 20 < 30. An empty list leaves accepted false.
                double dir2 = n.getAngleForward();
                double longestStroke2 = this.meanAngle;
                Iterator totSum = this.angles.iterator();

                float sum;
                for (sum = 0.0F; totSum.hasNext(); sum = (float) ((double) sum + (Double) totSum.next())) {
                    ;
                }

                if (this.angles.size() > 0 && (Double) this.angles.get(this.angles.size() - 1) < 0.25D * (double) sum) {
                    if (!this.dampenScore(dir2, longestStroke2)) {
                        this.accepted = true;
                    }
                }
            }

            // Only strokes of three or more points reach this point; shorter strokes return with
            // their flag unchanged.
            n.setFlagged(this.accepted);
        }

        return n;
    }

    private boolean checkPointCount(int count) {
        // Two points or fewer sets accepted, and analyzeStroke then skips all scoring.
        boolean tooFew = count <= 2;
        if (tooFew) {
            this.accepted = true;
        }
        return tooFew;
    }

    private void addFastSpeed(double deltaAngle, int prevType, double currentDist) {
        if (deltaAngle > (double) (Float) this.thresholds.get(labels[9]) && prevType != 0 && currentDist > 0.0D) {
            this.fastSum += deltaAngle;
        }

    }

    /**
     * Rounds its argument to three decimals before the same still-run test used in analyzeStroke.
     */
    private boolean skipStillSegment(double currentDist, double adjustedDelta) {
        boolean treatAsStill = true;
        double deltaAngle = (double) Math.round(adjustedDelta * 1000.0D) / 1000.0D;
        if (this.currentPoint.getType() == 0 && deltaAngle <= 0.0D) {
            if (currentDist > 0.0D) {
                this.angles.add(currentDist);
            }

            this.totalAngle = (float) ((double) this.totalAngle + currentDist);
            this.nextPoint.setType(0);
        } else {
            treatAsStill = currentDist == 0.0D;
        }

        return treatAsStill;
    }

    /**
     * The parameter order matches the step's end-of-loop carry: distance, direction value, turn,
     * then direction.
     */
    private void setPrevious(double angle, double relAngle, double prevAngle, Direction dir) {
        this.prevAngle = angle;
        this.prevCross = relAngle;
        this.lastDirection = dir;
        this.prevDist = prevAngle;
    }

    /**
     * The type-1 motion checks of the walk as one call; currentAngle and prevAngle receive step
     * distances here.
     */
    private void updateMotionState(int type, double deltaAngle, double currentAngle, double prevAngle) {
        if (type == 1) {
            if (deltaAngle == 0.0D) {
                ++this.zeroRun;
                if ((float) this.zeroRun == (Float) this.thresholds.get(labels[0])) {
                    this.score += 0.5F;
                }
            } else {
                this.zeroRun = 0;
            }

            if (!(deltaAngle >= (double) (Float) this.thresholds.get(labels[10])) || !(currentAngle > (double) this.tolerance) || !(prevAngle > (double) this.tolerance)) {
                if (this.inFastRun) {
                    ++this.score;
                    this.inFastRun = false;
                }
            } else {
                this.inFastRun = !this.inFastRun;
                if (!this.inFastRun) {
                    this.fastSum = 0.0D;
                }
            }

            if (currentAngle - prevAngle < (double) this.tolerance && currentAngle < (double) this.tolerance && currentAngle > 0.0D) {
                if (this.inSlowRun) {
                    ++this.slowCount;
                } else {
                    this.inSlowRun = true;
                }
            } else {
                this.inSlowRun = false;
            }
        }

    }

    private void countZeroAngle(double deltaAngle) {
        if (deltaAngle == 0.0D) {
            ++this.zeroRun;
            if ((float) this.zeroRun == (Float) this.thresholds.get(labels[0])) {
                this.score += 0.5F;
            }
        } else {
            this.zeroRun = 0;
        }

    }

    /**
     * Same toggle rule as the walk: a sharp turn between two long steps flips inFastRun, and any
     * other step closes an open run for 1 point.
     */
    private void updateFastToggle(double deltaAngle, double currentAngle, double prevAngle) {
        if (!(deltaAngle >= (double) (Float) this.thresholds.get(labels[10])) || !(currentAngle > (double) this.tolerance) || !(prevAngle > (double) this.tolerance)) {
            if (this.inFastRun) {
                ++this.score;
                this.inFastRun = false;
            }
        } else {
            this.inFastRun = !this.inFastRun;
            if (!this.inFastRun) {
                this.fastSum = 0.0D;
            }
        }
    }

    /**
     * The 3-step confirmation of a direction change, taking the next point's position for the
     * in-view test.
     */
    private void trackDirection(Direction dir, float x, float y) {
        if (!(x <= 0.0F) && !(x >= this.width) && !(y <= 0.0F) && !(y >= this.height) && dir != Direction.UNDEFINED) {
            if (dir != this.lastDirection) {
                this.dirRun = 0;
            }

            if (dir != this.pendingDirection) {
                ++this.dirRun;
                if (this.dirRun == 3) {
                    if (this.pendingDirection != Direction.UNDEFINED) {
                        ++this.score;
                        this.dirChanged = true;
                    }

                    this.pendingDirection = dir;
                }

            } else {
                this.dirRun = 0;
            }
        }
    }

    private void recordStep(int i, double rad, double deltaAngle, float x, float y, double currentAngle, Direction dir) {}

    /**
     * Adds 1 for each distance above labels[14].
     */
    private void addJumpBonus(List<Double> deltas) {
        for (int i = 0; i < deltas.size(); ++i) {
            double delta = (Double) deltas.get(i);
            if (delta > (double) (Float) this.thresholds.get(labels[14])) {
                ++this.score;
            }
        }

    }

    private void addWidthBonus(double longestStroke) {
        if (this.totalAngle > 0.0F && longestStroke > (double) (Float) this.thresholds.get(labels[4])) {
            ++this.score;
            if (longestStroke > (double) (Float) this.thresholds.get(labels[5])) {
                this.score += this.totalAngle;
            }
        }

    }

    /**
     * The slow-run test here checks the previous distance itself against tolerance, not its
     * difference from the current one.
     */
    private void updateSlowStreak(double currentAngle, double prevAngle) {
        if (prevAngle < (double) this.tolerance && currentAngle < (double) this.tolerance && currentAngle > 0.0D) {
            if (this.inSlowRun) {
                ++this.slowCount;
            } else {
                this.inSlowRun = true;
            }
        } else {
            this.inSlowRun = false;
        }
    }

    private void addStreakBonus(double averageLen, double longestStroke, double totalDist) {
        // Mirrors the slow-run bonus, with longestStroke taking the place of totalRad.
        if (averageLen > (double) (Float) this.thresholds.get(labels[11]) || longestStroke > (double) (Float) this.thresholds.get(labels[5]) || totalDist < (double) (Float) this.thresholds.get(labels[13])) {
            if (this.slowCount > 0) {
                this.score += (float) this.slowCount;
            }
        }

    }

    /**
     * Clears the same state as the start of analyzeStroke but leaves the report buffer as it is.
     */
    private void reset() {
        this.pendingDirection = Direction.UNDEFINED;
        this.lastDirection = Direction.UNDEFINED;
        this.dirChanged = false;
        this.inSlowRun = false;
        this.inFastRun = false;
        this.accepted = false;
        this.zeroRun = 0;
        this.slowCount = 0;
        this.score = 0.0F;
        this.fastSum = 0.0D;
        this.meanAngle = 0.0D;
        this.prevAngle = 0.0D;
        this.prevCross = 0.0D;
        this.totalAngle = 0.0F;
        this.prevDist = 0.0D;
        this.angles.clear();
    }

    private void addShortEndBonus(double averageLen) {
        // Needs at least two entries in angles; fewer throws IndexOutOfBoundsException.
        int lastIndex = this.angles.size() - 1;
        double d1 = (Double) this.angles.get(lastIndex) + (Double) this.angles.get(lastIndex - 1);
        double d2 = averageLen * (double) (Float) this.thresholds.get(labels[7]);
        if (d1 <= d2) {
            this.score += 0.5F;
        }

    }

    private void addHighSpeedBonus(double totalRad, double averageLen) {
        if (totalRad > (double) (Float) this.thresholds.get(labels[4])) {
            ++this.score;
            if (totalRad > (double) (Float) this.thresholds.get(labels[5]) && averageLen > (double) (Float) this.thresholds.get(labels[11])) {
                this.score = (float) ((double) this.score + (totalRad - (double) (Float) this.thresholds.get(labels[5])));
                this.score = (float) Math.round(this.score * 10.0F) / 10.0F;
            }
        }

    }

    private void newLine() {
        this.report.append("\n");
    }

    private void addLongStrokeBonus(double longestStroke) {
        // Compares against labels[6], the same limit the walk applies to the standard deviation.
        if (longestStroke >= (Float) this.thresholds.get(labels[6])) {
            ++this.score;
        }

    }

    private boolean dampenScore(double dir, double longestStroke) {
        boolean dampened = false;
        // The 1.5 divisor applies when the forward angle lies inside either of two open ranges, no
        // direction change was confirmed, and longestStroke exceeds labels[13]. The return value
        // reports whether it fired.
        if ((dir > 4.300000190734863D && dir < 5.099999904632568D || dir > 0.800000011920929D && dir < 2.4000000953674316D) && !this.dirChanged && longestStroke > (double) (Float) this.thresholds.get(labels[13])) {
            this.score = (float) ((double) this.score / 1.5D);
            dampened = true;
        }

        return dampened;
    }

    /**
     * Ratio scaling and the acceptance test from the end of the walk, taking the total as a
     * parameter.
     */
    private void applyFinalScore(double longestStroke) {
        if (longestStroke > (double) (Float) this.thresholds.get(labels[13]) && !this.dirChanged) {
            longestStroke /= (double) (Float) this.thresholds.get(labels[13]);
            this.score = (float) ((double) this.score / longestStroke);
        }

        if (this.score < (Float) this.thresholds.get(labels[2])) {
            this.accepted = false;
        } else {
            this.accepted = true;
        }

    }

    /**
     * Same quarter-of-total tail test as the short-stroke branch of the walk, guarded against an
     * empty list.
     */
    private void evaluateAngles(double dir, double longestStroke) {
        if (this.angles.size() > 0) {
            Iterator totSum = this.angles.iterator();

            float sum;
            for (sum = 0.0F; totSum.hasNext(); sum = (float) ((double) sum + (Double) totSum.next())) {
                ;
            }

            if ((Double) this.angles.get(this.angles.size() - 1) < 0.25D * (double) sum && !this.dampenScore(dir, longestStroke)) {
                this.accepted = true;
            }
        }

    }

    /**
     * Repeats the end-of-walk scoring, except that the slow-run, speed and folded-distance checks
     * read the longestStroke parameter where the walk reads totalRad.
     */
    private void finalizeScore(GestureNode n, double longestStroke) {
        this.meanAngle = MathUtils.sumValues(this.angles);
        if (this.angles.size() > 2) {
            MathUtils.accumulateScaled(this.angles, (Float) this.thresholds.get(labels[8]));
            double averageLen = MathUtils.divideByInt(this.meanAngle, this.angles.size());
            double stdDev = MathUtils.standardDeviation(this.angles);
            double totalDist = this.meanAngle;
            if ((averageLen > (double) (Float) this.thresholds.get(labels[11]) || longestStroke > (double) (Float) this.thresholds.get(labels[5]) || totalDist < (double) (Float) this.thresholds.get(labels[13])) && this.slowCount > 0) {
                this.score += (float) this.slowCount;
            }

            if (longestStroke > (double) (Float) this.thresholds.get(labels[4])) {
                ++this.score;
                if (longestStroke > (double) (Float) this.thresholds.get(labels[5]) && averageLen > (double) (Float) this.thresholds.get(labels[11])) {
                    this.score = (float) ((double) this.score + (longestStroke - (double) (Float) this.thresholds.get(labels[5])));
                    this.score = (float) Math.round(this.score * 10.0F) / 10.0F;
                }
            }

            List deltas = this.angles;

            for (int score2 = 0; score2 < deltas.size(); ++score2) {
                double i = (Double) deltas.get(score2);
                if (i > (double) (Float) this.thresholds.get(labels[14])) {
                    ++this.score;
                }
            }

            if (this.totalAngle > 0.0F && longestStroke > (double) (Float) this.thresholds.get(labels[4])) {
                ++this.score;
                if (longestStroke > (double) (Float) this.thresholds.get(labels[5])) {
                    this.score += this.totalAngle;
                }
            }

            int lastIndex = this.angles.size() - 1;
            double endSum = (Double) this.angles.get(lastIndex) + (Double) this.angles.get(lastIndex - 1);
            double endLimit = averageLen * (double) (Float) this.thresholds.get(labels[7]);
            if (endSum <= endLimit) {
                this.score += 0.5F;
            }

            if (stdDev >= (double) (Float) this.thresholds.get(labels[6])) {
                ++this.score;
            }

            double dir3 = n.getAngleForward();
            this.dampenScore(dir3, this.meanAngle);
            if (this.meanAngle > (double) (Float) this.thresholds.get(labels[13]) && !this.dirChanged) {
                this.score = (float) ((double) this.score / (this.meanAngle / (double) (Float) this.thresholds.get(labels[13])));
            }

            if (this.score < (Float) this.thresholds.get(labels[2])) {
                this.accepted = false;
            } else {
                this.accepted = true;
            }
        } else {
            double dir2 = n.getAngleForward();
            double longestStroke2 = this.meanAngle;
            Iterator totSum = this.angles.iterator();

            float sum;
            for (sum = 0.0F; totSum.hasNext(); sum = (float) ((double) sum + (Double) totSum.next())) {
                ;
            }

            if (this.angles.size() > 0 && (Double) this.angles.get(this.angles.size() - 1) < 0.25D * (double) sum) {
                if (!this.dampenScore(dir2, longestStroke2)) {
                    this.accepted = true;
                }
            }
        }

    }

    private void appendLine(String value) {
        this.report.append(value + "\n");
    }
}
