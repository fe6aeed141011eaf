package de.garlevik.www.haussteuerung.webcam;

/**
 * Average over the last mWindow values given to update(). Before the window is full, it averages
 * the values given so far; with none given, it is 0.
 */
final class MovingAverage {
  private final long[] mValues;
  private int mNext = 0;
  private int mCount = 0;
  private long mSum = 0;

  MovingAverage(int window) {
    if (window < 1) {
      throw new IllegalArgumentException("window must be at least 1");
    }
    mValues = new long[window];
  }

  /**
   * Adds a value. Once the window is full, the oldest value drops out.
   */
  void update(long value) {
    if (mCount == mValues.length) {
      mSum -= mValues[mNext];
    } else {
      mCount += 1;
    }
    mValues[mNext] = value;
    mSum += value;
    mNext = (mNext + 1) % mValues.length;
  }

  double getAverage() {
    if (mCount == 0) {
      return 0.0;
    }
    return (double) mSum / mCount;
  }
}
