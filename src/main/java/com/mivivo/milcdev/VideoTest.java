/*
 * Subclass of MilcActivity that adds nothing and runs the same activity.
 */
package com.mivivo.milcdev;

public class VideoTest extends MilcActivity {
}
