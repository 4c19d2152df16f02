/*
 * Maps a game's fixed-size virtual canvas onto the device screen, then starts the game activity
 * that matches the chosen layout. The constructor fills shared static state (activity, low-colour
 * match lists, package name) and must run before applyDisplay. applyDisplay measures the screen,
 * turns it to the configured orientation, adds one ScreenScaler profile and asks findProfileIndex
 * which profile to use. findProfileIndex tries an exact fit first, then the auto-align size tables
 * or the computed canvas from fitCanvas, and finally the profile leaving the least unused area.
 * The table lookups and fitCanvas read the static screenWidth and screenHeight written by
 * applyDisplay, not only their own arguments.
 */
package com.solsatra.android.wrapper;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.util.DisplayMetrics;
import android.view.Display;

import java.lang.reflect.Method;
import java.util.ArrayList;

/**
 * Every member is static, so creating an instance only overwrites the shared fields that
 * applyDisplay reads; a second instance replaces the first one's values.
 */
public final class ScreenAdapter
{
  /**
   * Supplies resources to getScreenInches and getNavigationBarHeight and the intent that
   * applyDisplay relaunches; both helpers dereference it, so it must be set before applyDisplay
   * runs.
   */
  private static Activity activity = null;
  /**
   * Joined with classSuffix as basePackage + "." + classSuffix to name the activity class that the
   * profile launches.
   */
  private static String basePackage;
  /**
   * Largest gap between the horizontal and vertical scale that findProfileIndex leaves unequal; a
   * wider gap makes both scales the smaller one.
   */
  static float scaleTolerance = 0.01F;
  /**
   * The auto-align step in findProfileIndex only reshapes a profile whose size is exactly these
   * two sides, in either order.
   */
  private static int refLongSide = 800;
  private static int refShortSide = 480;
  /**
   * Size of the single profile that applyDisplay adds; with these defaults it is the 800x480
   * profile that auto-align looks for.
   */
  public static int defaultCanvasWidth = 800;
  public static int defaultCanvasHeight = 480;
  /**
   * Appended after a dot to basePackage to form the launched class name.
   */
  public static String classSuffix = "";

  // Each row: screen width, screen height, canvas width, canvas height, followed by values not read here.
  private static float[][] landscapeTable = {
    { 640.0F, 480.0F, 800.0F, 480.0F, 0.8F, 0.0F, 0.0F }, { 782.0F, 480.0F, 800.0F, 491.0F, 0.98F, 0.0F, 0.0F }, { 791.0F, 480.0F, 800.0F, 485.0F, 0.99F, 0.0F, 0.0F }, { 800.0F, 480.0F, 800.0F, 480.0F, 1.0F, 0.0F, 0.0F }, { 854.0F, 480.0F, 854.0F, 480.0F, 1.0F, 0.0F, 0.0F }, { 896.0F, 540.0F, 800.0F, 480.0F, 1.12F, 0.0F, 0.0F }, { 897.0F, 540.0F, 800.0F, 480.0F, 1.12F, 0.0F, 0.0F }, { 960.0F, 540.0F, 854.0F, 480.0F, 1.13F, 0.0F, 0.0F }, { 960.0F, 640.0F, 800.0F, 480.0F, 1.2F, 0.0F, 0.0F }, { 1024.0F, 552.0F, 854.0F, 480.0F, 1.15F, 0.0F, 0.0F }, { 1024.0F, 580.0F, 847.0F, 480.0F, 1.21F, 0.0F, 0.0F }, { 1024.0F, 600.0F, 820.0F, 480.0F, 1.25F, 0.0F, 0.0F }, { 1024.0F, 672.0F, 800.0F, 480.0F, 1.28F, 0.0F, 0.0F }, { 1024.0F, 720.0F, 800.0F, 480.0F, 1.28F, 0.0F, 0.0F }, { 1024.0F, 768.0F, 800.0F, 480.0F, 1.28F, 0.0F, 0.0F }, { 1196.0F, 720.0F, 800.0F, 480.0F, 1.5F, 0.0F, 0.0F }, { 1196.0F, 768.0F, 800.0F, 480.0F, 1.5F, 0.0F, 0.0F }, { 1196.0F, 800.0F, 800.0F, 480.0F, 1.5F, 0.0F, 0.0F }, { 1202.0F, 720.0F, 800.0F, 480.0F, 1.5F, 0.0F, 0.0F }, { 1216.0F, 800.0F, 800.0F, 480.0F, 1.52F, 0.0F, 0.0F }, { 1217.0F, 720.0F, 812.0F, 480.0F, 1.5F, 0.0F, 0.0F }, { 1280.0F, 720.0F, 854.0F, 480.0F, 1.5F, 0.0F, 0.0F }, { 1280.0F, 736.0F, 835.0F, 480.0F, 1.54F, 0.0F, 0.0F }, { 1280.0F, 752.0F, 817.0F, 480.0F, 1.57F, 0.0F, 0.0F }, { 1280.0F, 768.0F, 800.0F, 480.0F, 1.6F, 0.0F, 0.0F }, { 1280.0F, 800.0F, 800.0F, 480.0F, 1.6F, 0.0F, 0.0F }, { 1280.0F, 960.0F, 800.0F, 480.0F, 1.6F, 0.0F, 0.0F }, { 1366.0F, 768.0F, 854.0F, 480.0F, 1.6F, 0.0F, 0.0F }, { 1440.0F, 816.0F, 847.0F, 480.0F, 1.7F, 0.0F, 0.0F }, { 1440.0F, 828.0F, 833.0F, 480.0F, 1.73F, 0.0F, 0.0F }, { 1440.0F, 900.0F, 800.0F, 480.0F, 1.8F, 0.0F, 0.0F }, { 1794.0F, 1080.0F, 800.0F, 480.0F, 2.25F, 0.0F, 0.0F }, { 1800.0F, 1080.0F, 800.0F, 480.0F, 2.25F, 0.0F, 0.0F }, { 1836.0F, 1080.0F, 817.0F, 480.0F, 2.25F, 0.0F, 0.0F }, { 1920.0F, 1080.0F, 854.0F, 480.0F, 2.25F, 0.0F, 0.0F }, { 1920.0F, 1104.0F, 835.0F, 480.0F, 2.3F, 0.0F, 0.0F }, { 1920.0F, 1128.0F, 817.0F, 480.0F, 2.35F, 0.0F, 0.0F }, { 1920.0F, 1152.0F, 800.0F, 480.0F, 2.4F, 0.0F, 0.0F }, { 1920.0F, 1196.0F, 800.0F, 480.0F, 2.4F, 0.0F, 0.0F }, { 1920.0F, 1200.0F, 800.0F, 480.0F, 2.4F, 0.0F, 0.0F }, { 1920.0F, 1280.0F, 800.0F, 480.0F, 2.4F, 0.0F, 0.0F }, { 2048.0F, 1536.0F, 800.0F, 480.0F, 2.56F, 0.0F, 0.0F }, { 2392.0F, 1440.0F, 800.0F, 480.0F, 3.0F, 0.0F, 0.0F }, { 2560.0F, 1440.0F, 854.0F, 480.0F, 3.0F, 0.0F, 0.0F }, { 2560.0F, 1504.0F, 817.0F, 480.0F, 3.14F, 0.0F, 0.0F }, { 2560.0F, 1532.0F, 800.0F, 480.0F, 3.2F, 0.0F, 0.0F }, { 2560.0F, 1600.0F, 800.0F, 480.0F, 3.2F, 0.0F, 0.0F }, { 3840.0F, 2160.0F, 854.0F, 480.0F, 4.5F, 0.0F, 0.0F }
  };

  /**
   * Same row layout as landscapeTable, read only by two-axis auto-align. Rows are not in size
   * order, which does not matter because the lookup scans for an exact width and height match and
   * stops at the first hit.
   */
  private static float[][] landscapeTableAlt = {
    { 640.0F, 480.0F, 800.0F, 600.0F, 0.8F, 0.0F, 0.0F }, { 782.0F, 480.0F, 800.0F, 491.0F, 0.98F, 0.0F, 0.0F }, { 800.0F, 480.0F, 800.0F, 480.0F, 1.0F, 0.0F, 0.0F }, { 854.0F, 480.0F, 854.0F, 480.0F, 1.0F, 0.0F, 0.0F }, { 791.0F, 480.0F, 800.0F, 485.0F, 0.99F, 0.0F, 0.0F }, { 896.0F, 540.0F, 800.0F, 480.0F, 1.12F, 0.0F, 0.0F }, { 897.0F, 540.0F, 800.0F, 480.0F, 1.12F, 0.0F, 0.0F }, { 960.0F, 540.0F, 888.0F, 500.0F, 1.08F, 0.0F, 0.0F }, { 960.0F, 640.0F, 882.0F, 588.0F, 1.09F, 0.0F, 0.0F }, { 1024.0F, 552.0F, 888.0F, 480.0F, 1.15F, 0.0F, 0.0F }, { 1024.0F, 580.0F, 847.0F, 480.0F, 1.21F, 0.0F, 0.0F }, { 1024.0F, 600.0F, 820.0F, 480.0F, 1.25F, 0.0F, 0.0F }, { 1024.0F, 672.0F, 883.0F, 580.0F, 1.16F, 0.0F, 0.0F }, { 1024.0F, 720.0F, 853.0F, 600.0F, 1.2F, 0.0F, 0.0F }, { 1024.0F, 768.0F, 800.0F, 600.0F, 1.28F, 0.0F, 0.0F }, { 1196.0F, 720.0F, 800.0F, 480.0F, 1.5F, 0.0F, 0.0F }, { 1196.0F, 768.0F, 886.0F, 570.0F, 1.35F, 0.0F, 0.0F }, { 1196.0F, 800.0F, 886.0F, 594.0F, 1.35F, 0.0F, 0.0F }, { 1202.0F, 720.0F, 800.0F, 480.0F, 1.51F, 0.0F, 0.0F }, { 1216.0F, 800.0F, 888.0F, 584.0F, 1.37F, 0.0F, 0.0F }, { 1217.0F, 720.0F, 812.0F, 480.0F, 1.521F, 0.0F, 0.0F }, { 1280.0F, 720.0F, 853.0F, 480.0F, 1.5F, 0.0F, 0.0F }, { 1280.0F, 736.0F, 835.0F, 480.0F, 1.54F, 0.0F, 0.0F }, { 1280.0F, 752.0F, 817.0F, 480.0F, 1.57F, 0.0F, 0.0F }, { 1280.0F, 768.0F, 800.0F, 480.0F, 1.6F, 0.0F, 0.0F }, { 1280.0F, 800.0F, 888.0F, 555.0F, 1.44F, 0.0F, 0.0F }, { 1280.0F, 960.0F, 800.0F, 600.0F, 1.6F, 0.0F, 0.0F }, { 1366.0F, 768.0F, 854.0F, 480.0F, 1.6F, 0.0F, 0.0F }, { 1440.0F, 816.0F, 847.0F, 480.0F, 1.7F, 0.0F, 0.0F }, { 1440.0F, 828.0F, 833.0F, 480.0F, 1.73F, 0.0F, 0.0F }, { 1440.0F, 900.0F, 884.0F, 553.0F, 1.63F, 0.0F, 0.0F }, { 1794.0F, 1080.0F, 800.0F, 480.0F, 2.25F, 0.0F, 0.0F }, { 1800.0F, 1080.0F, 800.0F, 480.0F, 2.25F, 0.0F, 0.0F }, { 1836.0F, 1080.0F, 817.0F, 480.0F, 2.25F, 0.0F, 0.0F }, { 1920.0F, 1080.0F, 853.0F, 480.0F, 2.25F, 0.0F, 0.0F }, { 1920.0F, 1104.0F, 835.0F, 480.0F, 2.3F, 0.0F, 0.0F }, { 1920.0F, 1128.0F, 885.0F, 590.0F, 2.17F, 0.0F, 0.0F }, { 1920.0F, 1152.0F, 800.0F, 480.0F, 2.4F, 0.0F, 0.0F }, { 1920.0F, 1196.0F, 885.0F, 553.0F, 2.17F, 0.0F, 0.0F }, { 1920.0F, 1200.0F, 885.0F, 553.0F, 2.17F, 0.0F, 0.0F }, { 2048.0F, 1536.0F, 800.0F, 600.0F, 2.56F, 0.0F, 0.0F }, { 2392.0F, 1440.0F, 800.0F, 480.0F, 3.0F, 0.0F, 0.0F }, { 2560.0F, 1440.0F, 854.0F, 480.0F, 3.0F, 0.0F, 0.0F }, { 2560.0F, 1504.0F, 817.0F, 480.0F, 3.14F, 0.0F, 0.0F }, { 2560.0F, 1532.0F, 800.0F, 480.0F, 3.2F, 0.0F, 0.0F }, { 2560.0F, 1600.0F, 886.0F, 554.0F, 2.89F, 0.0F, 0.0F }, { 3840.0F, 2160.0F, 854.0F, 480.0F, 4.5F, 0.0F, 0.0F }
  };

  /**
   * Portrait counterpart of landscapeTable: column 0 is the short side, and columns 2 and 3 give
   * canvas width and height. Single-axis auto-align reads it whenever the screen is not wider than
   * tall, square screens included.
   */
  private static float[][] portraitTable = {
    { 480.0F, 640.0F, 480.0F, 800.0F, 0.8F, 0.0F, 0.0F }, { 480.0F, 782.0F, 491.0F, 800.0F, 0.98F, 0.0F, 0.0F }, { 480.0F, 800.0F, 480.0F, 800.0F, 1.0F, 0.0F, 0.0F }, { 480.0F, 854.0F, 480.0F, 854.0F, 1.0F, 0.0F, 0.0F }, { 540.0F, 888.0F, 480.0F, 800.0F, 1.11F, 0.0F, 0.0F }, { 540.0F, 896.0F, 480.0F, 800.0F, 1.12F, 0.0F, 0.0F }, { 540.0F, 897.0F, 480.0F, 854.0F, 1.12F, 0.0F, 0.0F }, { 540.0F, 960.0F, 480.0F, 854.0F, 1.13F, 0.0F, 0.0F }, { 552.0F, 1024.0F, 480.0F, 854.0F, 1.15F, 0.0F, 0.0F }, { 580.0F, 1024.0F, 480.0F, 847.0F, 1.21F, 0.0F, 0.0F }, { 600.0F, 976.0F, 480.0F, 800.0F, 1.22F, 0.0F, 0.0F }, { 600.0F, 1004.0F, 480.0F, 804.0F, 1.25F, 0.0F, 0.0F }, { 600.0F, 1024.0F, 480.0F, 820.0F, 1.25F, 0.0F, 0.0F }, { 640.0F, 960.0F, 480.0F, 800.0F, 1.2F, 0.0F, 0.0F }, { 672.0F, 1024.0F, 480.0F, 800.0F, 1.28F, 0.0F, 0.0F }, { 720.0F, 1184.0F, 480.0F, 800.0F, 1.48F, 0.0F, 0.0F }, { 720.0F, 1196.0F, 480.0F, 800.0F, 1.5F, 0.0F, 0.0F }, { 720.0F, 1024.0F, 480.0F, 800.0F, 1.28F, 0.0F, 0.0F }, { 720.0F, 1202.0F, 480.0F, 800.0F, 1.5F, 0.0F, 0.0F }, { 720.0F, 1208.0F, 480.0F, 806.0F, 1.5F, 0.0F, 0.0F }, { 720.0F, 1217.0F, 480.0F, 812.0F, 1.5F, 0.0F, 0.0F }, { 720.0F, 1280.0F, 480.0F, 854.0F, 1.5F, 0.0F, 0.0F }, { 736.0F, 1280.0F, 480.0F, 835.0F, 1.54F, 0.0F, 0.0F }, { 752.0F, 1280.0F, 480.0F, 817.0F, 1.57F, 0.0F, 0.0F }, { 768.0F, 976.0F, 480.0F, 800.0F, 1.22F, 0.0F, 0.0F }, { 768.0F, 1024.0F, 480.0F, 800.0F, 1.28F, 0.0F, 0.0F }, { 768.0F, 1184.0F, 480.0F, 800.0F, 1.48F, 0.0F, 0.0F }, { 768.0F, 1196.0F, 480.0F, 800.0F, 1.5F, 0.0F, 0.0F }, { 768.0F, 1280.0F, 480.0F, 800.0F, 1.6F, 0.0F, 0.0F }, { 768.0F, 1366.0F, 480.0F, 854.0F, 1.6F, 0.0F, 0.0F }, { 800.0F, 1205.0F, 480.0F, 800.0F, 1.51F, 0.0F, 0.0F }, { 800.0F, 1216.0F, 480.0F, 800.0F, 1.52F, 0.0F, 0.0F }, { 800.0F, 1232.0F, 480.0F, 800.0F, 1.54F, 0.0F, 0.0F }, { 800.0F, 1280.0F, 480.0F, 800.0F, 1.6F, 0.0F, 0.0F }, { 816.0F, 1440.0F, 480.0F, 847.0F, 1.7F, 0.0F, 0.0F }, { 828.0F, 1440.0F, 480.0F, 833.0F, 1.73F, 0.0F, 0.0F }, { 900.0F, 1356.0F, 480.0F, 800.0F, 1.7F, 0.0F, 0.0F }, { 900.0F, 1368.0F, 480.0F, 800.0F, 1.71F, 0.0F, 0.0F }, { 900.0F, 1440.0F, 480.0F, 800.0F, 1.8F, 0.0F, 0.0F }, { 960.0F, 1280.0F, 480.0F, 800.0F, 1.6F, 0.0F, 0.0F }, { 1080.0F, 1776.0F, 480.0F, 800.0F, 2.22F, 0.0F, 0.0F }, { 1080.0F, 1794.0F, 480.0F, 800.0F, 2.25F, 0.0F, 0.0F }, { 1080.0F, 1800.0F, 480.0F, 800.0F, 2.25F, 0.0F, 0.0F }, { 1080.0F, 1824.0F, 480.0F, 811.0F, 2.25F, 0.0F, 0.0F }, { 1080.0F, 1836.0F, 480.0F, 817.0F, 2.25F, 0.0F, 0.0F }, { 1080.0F, 1920.0F, 480.0F, 854.0F, 2.25F, 0.0F, 0.0F }, { 1104.0F, 1920.0F, 480.0F, 835.0F, 2.3F, 0.0F, 0.0F }, { 1128.0F, 1920.0F, 480.0F, 817.0F, 2.35F, 0.0F, 0.0F }, { 1152.0F, 1920.0F, 480.0F, 800.0F, 2.4F, 0.0F, 0.0F }, { 1196.0F, 1920.0F, 480.0F, 800.0F, 2.4F, 0.0F, 0.0F }, { 1200.0F, 1824.0F, 480.0F, 800.0F, 2.28F, 0.0F, 0.0F }, { 1200.0F, 1848.0F, 480.0F, 800.0F, 2.31F, 0.0F, 0.0F }, { 1200.0F, 1920.0F, 480.0F, 800.0F, 2.4F, 0.0F, 0.0F }, { 1280.0F, 1836.0F, 480.0F, 800.0F, 2.3F, 0.0F, 0.0F }, { 1440.0F, 2392.0F, 480.0F, 800.0F, 3.0F, 0.0F, 0.0F }, { 1440.0F, 2560.0F, 480.0F, 854.0F, 3.0F, 0.0F, 0.0F }, { 1504.0F, 2560.0F, 480.0F, 800.0F, 3.14F, 0.0F, 0.0F }, { 1532.0F, 2560.0F, 480.0F, 800.0F, 3.2F, 0.0F, 0.0F }, { 1600.0F, 2464.0F, 480.0F, 800.0F, 3.08F, 0.0F, 0.0F }, { 1600.0F, 2560.0F, 480.0F, 800.0F, 3.2F, 0.0F, 0.0F }, { 2160.0F, 3840.0F, 480.0F, 854.0F, 4.5F, 0.0F, 0.0F }
  };

  /**
   * Portrait rows for two-axis auto-align; unordered, and matched by exact screen size like the
   * other tables.
   */
  private static float[][] portraitTableAlt = {
    { 480.0F, 782.0F, 490.0F, 800.0F, 0.98F, 0.0F, 0.0F }, { 480.0F, 800.0F, 480.0F, 800.0F, 1.0F, 0.0F, 0.0F }, { 480.0F, 854.0F, 480.0F, 854.0F, 1.0F, 0.0F, 0.0F }, { 540.0F, 888.0F, 540.0F, 888.0F, 1.0F, 0.0F, 0.0F }, { 540.0F, 896.0F, 480.0F, 800.0F, 1.13F, 0.0F, 0.0F }, { 540.0F, 960.0F, 500.0F, 888.0F, 1.08F, 0.0F, 0.0F }, { 600.0F, 1004.0F, 480.0F, 803.0F, 1.25F, 0.0F, 0.0F }, { 600.0F, 1024.0F, 480.0F, 820.0F, 1.25F, 0.0F, 0.0F }, { 720.0F, 1202.0F, 480.0F, 800.0F, 1.51F, 0.0F, 0.0F }, { 720.0F, 1208.0F, 480.0F, 806.0F, 1.5F, 0.0F, 0.0F }, { 720.0F, 1280.0F, 480.0F, 853.0F, 1.5F, 0.0F, 0.0F }, { 768.0F, 1280.0F, 480.0F, 800.0F, 1.6F, 0.0F, 0.0F }, { 960.0F, 1280.0F, 600.0F, 800.0F, 1.6F, 0.0F, 0.0F }, { 900.0F, 1440.0F, 553.0F, 884.0F, 1.63F, 0.0F, 0.0F }, { 1080.0F, 1800.0F, 480.0F, 800.0F, 2.25F, 0.0F, 0.0F }, { 1080.0F, 1824.0F, 480.0F, 811.0F, 2.25F, 0.0F, 0.0F }, { 1080.0F, 1920.0F, 480.0F, 853.0F, 2.25F, 0.0F, 0.0F }, { 1152.0F, 1920.0F, 480.0F, 800.0F, 2.4F, 0.0F, 0.0F }, { 480.0F, 640.0F, 600.0F, 800.0F, 0.8F, 0.0F, 0.0F }, { 480.0F, 791.0F, 485.0F, 800.0F, 0.99F, 0.0F, 0.0F }, { 600.0F, 976.0F, 546.0F, 888.0F, 1.1F, 0.0F, 0.0F }, { 640.0F, 960.0F, 592.0F, 888.0F, 1.08F, 0.0F, 0.0F }, { 672.0F, 1024.0F, 583.0F, 888.0F, 1.15F, 0.0F, 0.0F }, { 720.0F, 1184.0F, 540.0F, 888.0F, 1.33F, 0.0F, 0.0F }, { 720.0F, 1217.0F, 480.0F, 812.0F, 1.521F, 0.0F, 0.0F }, { 768.0F, 976.0F, 630.0F, 800.0F, 1.22F, 0.0F, 0.0F }, { 768.0F, 1024.0F, 600.0F, 800.0F, 1.28F, 0.0F, 0.0F }, { 768.0F, 1184.0F, 574.0F, 888.0F, 1.34F, 0.0F, 0.0F }, { 768.0F, 1366.0F, 480.0F, 854.0F, 1.6F, 0.0F, 0.0F }, { 800.0F, 1216.0F, 584.0F, 888.0F, 1.37F, 0.0F, 0.0F }, { 800.0F, 1205.0F, 589.0F, 888.0F, 1.36F, 0.0F, 0.0F }, { 800.0F, 1232.0F, 576.0F, 888.0F, 1.39F, 0.0F, 0.0F }, { 800.0F, 1280.0F, 555.0F, 888.0F, 1.44F, 0.0F, 0.0F }, { 900.0F, 1356.0F, 589.0F, 887.0F, 1.53F, 0.0F, 0.0F }, { 900.0F, 1368.0F, 585.0F, 888.0F, 1.54F, 0.0F, 0.0F }, { 1080.0F, 1776.0F, 540.0F, 888.0F, 2.0F, 0.0F, 0.0F }, { 1200.0F, 1824.0F, 586.0F, 888.0F, 2.05F, 0.0F, 0.0F }, { 1200.0F, 1848.0F, 577.0F, 888.0F, 2.08F, 0.0F, 0.0F }, { 1200.0F, 1920.0F, 553.0F, 885.0F, 2.17F, 0.0F, 0.0F }, { 1280.0F, 1920.0F, 590.0F, 885.0F, 2.17F, 0.0F, 0.0F }, { 1280.0F, 1836.0F, 598.0F, 858.0F, 2.14F, 0.0F, 0.0F }, { 1440.0F, 2392.0F, 480.0F, 800.0F, 3.0F, 0.0F, 0.0F }, { 1440.0F, 2560.0F, 480.0F, 854.0F, 3.0F, 0.0F, 0.0F }, { 1532.0F, 2560.0F, 480.0F, 800.0F, 3.2F, 0.0F, 0.0F }, { 1600.0F, 2464.0F, 576.0F, 887.0F, 2.78F, 0.0F, 0.0F }, { 1600.0F, 2560.0F, 554.0F, 886.0F, 2.89F, 0.0F, 0.0F }, { 2160.0F, 3840.0F, 480.0F, 854.0F, 4.5F, 0.0F, 0.0F }
  };

  /**
   * True makes applyDisplay scale the canvas with setScale and enables the exact-fit pass in
   * findProfileIndex; false shows the profile unscaled in a viewport of its own size.
   */
  public static boolean scaleToFit = true;
  /**
   * Written by applyDisplay after the orientation and device adjustments; findProfileIndex and
   * fitCanvas read these statics for table lookups and fitToScreen.
   */
  public static int screenWidth = 0;
  public static int screenHeight = 0;
  private static String launchToken = "";
  private static String launchLabel = "";
  /**
   * Index returned by the last profile search, or -1.
   */
  private static int selectedIndex = 0;
  /**
   * Holds ScreenScaler entries. applyDisplay appends one on each call, so calling it twice leaves
   * two profiles with the same name and size.
   */
  private static ArrayList profiles = new ArrayList();

  /**
   * Device model names that switch BitmapImage into low-colour mode on an exact match; the
   * constructor replaces this array.
   */
  private static String[] deviceModels = { "" };

  /**
   * Screen sizes written as width, "x", height that switch on low-colour mode; applyDisplay tests
   * both orders, so one entry covers portrait and landscape.
   */
  private static String[] screenSizeStrings = { "" };

  /**
   * Stores the activity, the two low-colour match lists and the package name in the static fields
   * that applyDisplay reads, and puts scaleTolerance back to 0.01.
   */
  public ScreenAdapter(Activity gameActivity, float requestedTolerance, String[] lowColorModels, String[] lowColorSizes, String packageName)
  {
    activity = gameActivity;
    scaleTolerance = 0.01F;
    deviceModels = lowColorModels;
    screenSizeStrings = lowColorSizes;
    basePackage = packageName;
  }

  /**
   * Settles the screen size, flags low-colour mode, selects a profile, configures the lcdui
   * Display from it and starts the profile's activity. Each step uses the one before: the
   * low-colour checks and the profile search use the adjusted size, and the relaunch uses the
   * chosen profile.
   */
  public static void applyDisplay(PackageManager packageManager, Display defaultDisplay)
  {
    screenWidth = defaultDisplay.getWidth();
    screenHeight = defaultDisplay.getHeight();
    String navigationBarLog = (new StringBuilder(" getNavigationBarHeight === ")).append(getNavigationBarHeight()).toString();
    // The full display size is read only when settings ask for it and the device is not the one
    // listed model; otherwise the getWidth/getHeight values stand.
    if ((GameSettings.useRealScreenSize) && (!android.os.Build.MODEL.equals("SM-N915FY")))
    {
      Point realSize = new Point(screenWidth, screenHeight);
      try
      {
        // getRealSize is looked up by reflection. Any failure is swallowed, and the size read
        // above is kept.
        Method realSizeMethod = Class.forName("android.view.Display").getDeclaredMethod("getRealSize", new Class[] { Point.class });
        if (!realSizeMethod.isAccessible())
          realSizeMethod.setAccessible(true);
        realSizeMethod.invoke(defaultDisplay, new Object[] { realSize });
      }
      catch (Exception e)
      {
      }
      // If the reflective call throws, the Point keeps the display's getWidth/getHeight size.
      screenWidth = realSize.x;
      screenHeight = realSize.y;
    }
    // Turns the measured size to the configured orientation: with "sensorLandscape" a
    // taller-than-wide size is swapped, and with "portrait" a wider-than-tall one is. Any other
    // orientation string leaves the size as measured.
    if (GameSettings.screenOrientation.compareTo("sensorLandscape") == 0 && screenWidth < screenHeight)
    {
      int j = screenWidth;
      screenWidth = screenHeight;
      screenHeight = j;
      // On screens of 6 inches or more the navigation bar height is added to the width and taken
      // from the height. With a 96-pixel bar, a swapped 1184x720 becomes 1280x624.
      if (getScreenInches() >= 6.0D)
      {
        screenWidth += getNavigationBarHeight();
        screenHeight -= getNavigationBarHeight();
      }
    }
    else
    {
      if ((GameSettings.screenOrientation.compareTo("portrait") == 0) && (screenWidth > screenHeight))
      {
        int i = screenWidth;
        screenWidth = screenHeight;
        screenHeight = i;
        // Same adjustment, but here the width is the short side, so 720x1184 with a 96-pixel bar
        // becomes 816x1088.
        if (getScreenInches() >= 6.0D)
        {
          screenWidth += getNavigationBarHeight();
          screenHeight -= getNavigationBarHeight();
        }
      }
    }
    String sizeLog = " Width = " + screenWidth + " Height = " + screenHeight;
    // A size match in either order sets the flag, so 1280x720 matches an entry of "1280x720" or
    // "720x1280". Nothing here ever clears the flag.
    if (matchModel(screenWidth + "x" + screenHeight, screenSizeStrings))
      javax.microedition.lcdui.BitmapImage.lowColorMode = true;
    if (matchModel(screenHeight + "x" + screenWidth, screenSizeStrings))
      javax.microedition.lcdui.BitmapImage.lowColorMode = true;
    if (matchModel(getDeviceModel(), deviceModels))
      javax.microedition.lcdui.BitmapImage.lowColorMode = true;
    // The profile added here uses the default canvas size and the class named from basePackage and
    // classSuffix; the search below can only pick among profiles added by this and earlier calls.
    profiles.add(new ScreenScaler(basePackage + "." + classSuffix, defaultCanvasWidth, defaultCanvasHeight));
    // On one named model 20 pixels come off the height. This happens after the low-colour size
    // checks, so those still see the full height, while the profile search, the tables and the
    // MIDlet fields see the reduced one.
    if (getDeviceModel().equals("Kindle Fire"))
      screenHeight -= 20;
    // A search with scaling runs first, and one with unit scale only if it returns -1.
    // findProfileIndex returns -1 only for an empty profile list, so the first result is used
    // whenever a profile exists.
    int profileIndex = findProfileIndex(screenWidth, screenHeight, true);
    if (profileIndex < 0)
    {
      profileIndex = findProfileIndex(screenWidth, screenHeight, false);
      if (profileIndex < 0)
        profileIndex = -1;
    }
    selectedIndex = profileIndex;
    if (selectedIndex == -1)
      return;
    ScreenScaler selectedScaler = (ScreenScaler)profiles.get(selectedIndex);
    if (activity == null)
      return;
    String profileLog = "StartGamePackageName = " + selectedScaler.name + " Data Width=" + selectedScaler.width + " Data Height=" + selectedScaler.height + " ScaleW = " + selectedScaler.scaleX + " ScaleH = " + selectedScaler.scaleY + " TranslateX= " + selectedScaler.translateX + " TranslateY= " + selectedScaler.translateY + " CanvasWidth= " + selectedScaler.contentWidth + " CanvasHeight= " + selectedScaler.contentHeight + " Inch Screen = " + getScreenInches();
    // The content size, final screen size and screen diagonal are published through MIDlet statics
    // before the Display is configured.
    javax.microedition.midlet.MIDlet.contentWidth = selectedScaler.contentWidth;
    javax.microedition.midlet.MIDlet.contentHeight = selectedScaler.contentHeight;
    javax.microedition.midlet.MIDlet.screenWidth = screenWidth;
    javax.microedition.midlet.MIDlet.screenHeight = screenHeight;
    javax.microedition.midlet.MIDlet.screenInches = getScreenInches();
    // With scaleToFit the canvas is scaled by the profile's factors; otherwise the profile is
    // shown at its own size, offset by translateX and translateY.
    if (scaleToFit)
    {
      javax.microedition.lcdui.Display.setScale(selectedScaler.scaleX, selectedScaler.scaleY);
    }
    else
    {
      javax.microedition.lcdui.Display.setViewport(selectedScaler.translateX, selectedScaler.translateY, selectedScaler.width, selectedScaler.height);
      javax.microedition.lcdui.Display.setCanvasSize(selectedScaler.width, selectedScaler.height);
    }
    // Bitmap filtering is turned on only when both axes are scaled; a profile scaled on a single
    // axis stays unfiltered.
    if ((selectedScaler.scaleX != 1.0F) && (selectedScaler.scaleY != 1.0F))
      javax.microedition.lcdui.Display.setFilterBitmap(true);
    // In scale mode the viewport is set again. Auto-align uses the content size chosen by a table
    // or by fitCanvas; otherwise the profile's base size is used.
    if (scaleToFit && (GameSettings.useSingleAxisAutoAlign || GameSettings.useTwoAxisAutoAlign))
    {
      javax.microedition.lcdui.Display.setViewport(selectedScaler.translateX, selectedScaler.translateY, selectedScaler.contentWidth, selectedScaler.contentHeight);
      javax.microedition.lcdui.Display.setCanvasSize(selectedScaler.contentWidth, selectedScaler.contentHeight);
    }
    else if (scaleToFit)
    {
      javax.microedition.lcdui.Display.setViewport(selectedScaler.translateX, selectedScaler.translateY, selectedScaler.width, selectedScaler.height);
      javax.microedition.lcdui.Display.setCanvasSize(selectedScaler.width, selectedScaler.height);
    }
    if ((selectedScaler.contentWidth >= 800) || (selectedScaler.contentHeight >= 800))
    {
      String virtualScreenLog = "Virtual screen " + selectedScaler.contentWidth + "x" + selectedScaler.contentHeight;
      javax.microedition.midlet.MIDlet.contentWidth = selectedScaler.contentWidth;
      javax.microedition.midlet.MIDlet.contentHeight = selectedScaler.contentHeight;
    }
    // Reuses the launching intent, points it at the profile's class in this package and adds flags
    // so that an existing instance is reused or brought to the front.
    Intent relaunchIntent = activity.getIntent();
    relaunchIntent.setClassName(activity.getPackageName(), selectedScaler.name);
    relaunchIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
    // The orientation extra follows the profile's base shape, not the measured screen: a
    // wider-than-tall profile asks for sensor landscape, and anything else, square included, asks
    // for portrait.
    if (selectedScaler.width > selectedScaler.height)
      relaunchIntent.putExtra("SCREEN_ORIENTATION", ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
    else
      relaunchIntent.putExtra("SCREEN_ORIENTATION", ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    if ((relaunchIntent.getExtras() != null) && (relaunchIntent.getExtras().getBundle("pn_data_bundle") != null))
      relaunchIntent.putExtra("START_FROM_PUSH", true);
    // When demo extras are passed on, IS_DEMO and BLOCK_RECORD are copied only if present; both
    // branches then start the same intent.
    if (javax.microedition.midlet.MIDlet.passDemoExtras)
    {
      String isDemo = activity.getIntent().getStringExtra("IS_DEMO");
      if (isDemo != null)
        relaunchIntent.putExtra("IS_DEMO", activity.getIntent().getStringExtra("IS_DEMO"));
      if (activity.getIntent().getStringExtra("BLOCK_RECORD") != null)
        relaunchIntent.putExtra("BLOCK_RECORD", activity.getIntent().getStringExtra("BLOCK_RECORD"));
      activity.startActivity(relaunchIntent);
    }
    else
    {
      activity.startActivity(relaunchIntent);
    }
  }

  // Picks a virtual canvas size for the screen and applies it to the profile at the given index.
  private static boolean fitCanvas(int w, int h, int defaultCanvasWidth, int defaultCanvasHeight, int fitCanvasWidth, int fitCanvasHeight, int maxCanvasWidth, boolean useScale, int selectedIndex, boolean scaleToScreen)
  {
    int cw = 0;
    int ch = 0;
    float s = 0.0F;
    boolean fit = false;
    float d;
    // Wider-than-tall screens get a landscape canvas; square and portrait screens take the else
    // branch.
    if (w > h)
    {
      // Tries canvas widths from 888 down to 800 whose scaled height lies within 480 to 630, and
      // keeps the one with the smallest width minus height. For a fixed screen that gap grows with
      // the width, so the narrowest fitting width wins. For 1920x1080, heights below 480 rule out
      // widths under 854, so 854 is kept, with a height of about 480.4.
      if (GameSettings.useTwoAxisAutoAlign)
      {
        cw = 888;
        ch = 630;
        s = 1.0F;
        d = 1000.0F;
        for (int i = 888; i >= 800; i--)
        {
          float sTmp = (float)w / i;
          if (h / sTmp >= 480.0F && h / sTmp <= 630.0F)
          {
            float wTmp = w / sTmp;
            float hTmp = h / sTmp;
            if (wTmp >= 800.0F && wTmp - hTmp < d)
            {
              d = wTmp - hTmp;
              cw = (int)wTmp;
              ch = (int)hTmp;
              fit = true;
              // A fractional height is rounded up unless the truncated value is already 630, so
              // the 480.4 above is stored as 481.
              if (hTmp - ch > 0.0F && ch < 630)
                ch++;
              s = sTmp;
            }
          }
        }
      }
      // Runs after the two-axis search and overwrites its result when both settings are on: the
      // height is fixed at 480 and the width follows the screen's aspect ratio.
      if (GameSettings.useSingleAxisAutoAlign)
      {
        ch = 480;
        s = h / 480.0F;
        int tempWidth = (int)(w / s);
        // Rounds up only when the division left a fraction.
        if (w / s - tempWidth > 0.0F)
          tempWidth++;
        if (tempWidth < 800)
          tempWidth = 800;
        fit = true;
        // The width is rounded up, then held within 800 to 854. For 1920x1080, s is 2.25, and 1920
        // / 2.25 = 853.33 rounds up to 854, which is kept.
        cw = tempWidth > 854 ? 854 : tempWidth;
      }
    }
    else
    {
      // Portrait mirror of the search above: heights from 888 down to 800 are tried, widths must
      // lie within 480 to 630, and the smallest height minus width wins.
      if (GameSettings.useTwoAxisAutoAlign)
      {
        cw = 630;
        ch = 888;
        s = 1.0F;
        d = 1000.0F;
        for (int i = 888; i >= 800; i--)
        {
          float sTmp = (float)h / i;
          if (w / sTmp >= 480.0F && w / sTmp <= 630.0F)
          {
            float wTmp = w / sTmp;
            float hTmp = h / sTmp;
            if (hTmp >= 800.0F && hTmp - wTmp < d)
            {
              d = hTmp - wTmp;
              cw = (int)wTmp;
              ch = (int)hTmp;
              fit = true;
              if (wTmp - cw > 0.0F && cw < 630)
                cw++;
              s = sTmp;
            }
          }
        }
      }
      if (GameSettings.useSingleAxisAutoAlign)
      {
        cw = 480;
        s = w / 480.0F;
        int tempHeight = (int)(h / s);
        // This test is true for any non-negative fraction, so the truncated height is always
        // raised by one. For 1080x1920, s is 2.25 and 853.33 becomes 854, within the 854 cap.
        if (h / s - tempHeight >= 0.0F)
          tempHeight++;
        if (tempHeight < 800)
          tempHeight = 800;
        fit = true;
        ch = tempHeight > 854 ? 854 : tempHeight;
      }
    }
    // Only a successful fit changes a profile. The content size goes to the profile at the
    // selectedIndex parameter, which shadows the static field, and fitToScreen receives the static
    // screen size.
    if (fit)
    {
      ((ScreenScaler)profiles.get(selectedIndex)).contentWidth = cw;
      ((ScreenScaler)profiles.get(selectedIndex)).contentHeight = ch;
      ((ScreenScaler)profiles.get(selectedIndex)).fitToScreen(screenWidth, screenHeight, scaleToScreen);
      String phone = "Phone: (Width x Height) = (" + screenWidth + " x " + screenHeight + ")";
      String cas = "Canvas: (Width x Height) = (" + cw + " x " + ch + ")";
      String scl = "Scale: " + s;
    }
    return fit;
  }

  /**
   * Exact, case-sensitive comparison against each candidate in order, returning true at the first
   * equal one; an empty array gives false.
   */
  private static boolean matchModel(String matchValue, String[] candidates)
  {
    boolean flag = false;
    String modelLog = " DEVICE MODEL: " + matchValue;
    int i = 0;
    while (true)
    {
      if (i >= candidates.length)
        return flag;
      if (matchValue.compareTo(candidates[i]) == 0)
      {
        flag = true;
        return flag;
      }
      i++;
    }
  }

  /**
   * Sets scale, offset and content size on every profile and returns the index to use. Passes run
   * in order: an exact fit (only with scaleToFit and w under 1000), then auto-align through the
   * tables or fitCanvas, then the smallest unused area. The last pass always takes a profile, so
   * -1 comes back only for an empty list. With useScale false every scale starts at 1.
   */
  private static int findProfileIndex(int w, int h, boolean useScale)
  {
    String checkScr = "MultipleScreen GetGameModule w=" + w + " h=" + h;
    int profileIndex = -1;
    float smallestScale = 1000.0F;
    for (int i = 0; i < profiles.size(); i++)
    {
      ScreenScaler scaler = (ScreenScaler)profiles.get(i);
      int targetWidth;
      int targetHeight;
      // The screen size is turned to the profile's shape, so a landscape profile on a portrait
      // screen is measured against h by w; a square screen always takes the swapped branch.
      if ((w > h) && (scaler.width > scaler.height) || (w < h) && (scaler.width < scaler.height))
      {
        targetHeight = h;
        targetWidth = w;
      }
      else
      {
        targetHeight = w;
        targetWidth = h;
      }
      if (useScale)
      {
        scaler.scaleX = (float)targetWidth / scaler.width;
        scaler.scaleY = (float)targetHeight / scaler.height;
      }
      else
      {
        scaler.scaleX = 1.0F;
        scaler.scaleY = 1.0F;
      }
      // Scales that differ by more than the tolerance both become the smaller one, which keeps the
      // aspect ratio. A 1280x720 screen against an 800x480 profile gives 1.6 and 1.5, so both
      // become 1.5.
      if (!(Math.abs(scaler.scaleX - scaler.scaleY) <= scaleTolerance))
      {
        if (scaler.scaleX > scaler.scaleY)
          scaler.scaleX = scaler.scaleY;
        else if (scaler.scaleX < scaler.scaleY)
          scaler.scaleY = scaler.scaleX;
      }
      // Centres the scaled profile. In the example above, translateX is (1280 - 1200) / 2 = 40 and
      // translateY is 0; the int cast drops any half pixel.
      scaler.translateX = (int)((targetWidth - scaler.width * scaler.scaleX) / 2.0F);
      scaler.translateY = (int)((targetHeight - scaler.height * scaler.scaleY) / 2.0F);
      scaler.contentWidth = scaler.width;
      scaler.contentHeight = scaler.height;
      String setToLog = "setTo " + scaler.name + " W=" + scaler.width + " H=" + scaler.height + " SW=" + scaler.scaleX + " SH=" + scaler.scaleY + " TX=" + scaler.translateX + " TY=" + scaler.translateY;
    }
    // Picks the smallest scale among profiles no wider than the screen with zero offset on both
    // axes, so an 800x480 screen takes an 800x480 profile at scale 1. Screens 1000 pixels wide or
    // more skip this pass.
    for (int i = 0; i < profiles.size() && scaleToFit && w < 1000; i++)
    {
      ScreenScaler scaler = (ScreenScaler)profiles.get(i);
      if ((w >= scaler.width) && (scaler.translateX == 0) && (scaler.translateY == 0) && (scaler.scaleX < smallestScale))
      {
        smallestScale = scaler.scaleX;
        profileIndex = i;
      }
    }
    if (profileIndex >= 0)
    {
      checkScr = "MultipleScreen MATCH RATIO  " + profileIndex;
    }
    else
    {
      profileIndex = -1;
      // Auto-align only works on a profile of 800x480 or 480x800, and the first such profile is
      // the one reshaped from the tables or by fitCanvas.
      if (GameSettings.useSingleAxisAutoAlign || GameSettings.useTwoAxisAutoAlign)
      {
        for (int i = 0; i < profiles.size(); i++)
          if ((((ScreenScaler)profiles.get(i)).width == refShortSide) && (((ScreenScaler)profiles.get(i)).height == refLongSide) || (((ScreenScaler)profiles.get(i)).width == refLongSide) && (((ScreenScaler)profiles.get(i)).height == refShortSide))
          {
            profileIndex = i;
            break;
          }
        String ccsAx = "MultipleScreen use_Single_axis_auto_align " + GameSettings.useSingleAxisAutoAlign + " index:" + profileIndex;
        if (profileIndex >= 0)
        {
          int found;
          if (GameSettings.useSingleAxisAutoAlign)
          {
            if (screenWidth > screenHeight)
            {
              int t;
              // Exact lookup against the static screen size. A 1280x720 screen hits the row giving
              // an 854x480 canvas, which fitToScreen then applies to the profile.
              for (t = 0; t < landscapeTable.length; t++)
                if ((landscapeTable[t][0] == screenWidth) && (landscapeTable[t][1] == screenHeight))
                {
                  ((ScreenScaler)profiles.get(profileIndex)).contentWidth = ((int)landscapeTable[t][2]);
                  ((ScreenScaler)profiles.get(profileIndex)).contentHeight = ((int)landscapeTable[t][3]);
                  ((ScreenScaler)profiles.get(profileIndex)).fitToScreen(screenWidth, screenHeight, useScale);
                  break;
                }
              // A loop that ran to the end without a break means no row matched, so found becomes
              // -1.
              if (t == landscapeTable.length)
                found = -1;
              else
                found = profileIndex;
            }
            else
            {
              int t;
              for (t = 0; t < portraitTable.length; t++)
                if ((portraitTable[t][0] == screenWidth) && (portraitTable[t][1] == screenHeight))
                {
                  ((ScreenScaler)profiles.get(profileIndex)).contentWidth = ((int)portraitTable[t][2]);
                  ((ScreenScaler)profiles.get(profileIndex)).contentHeight = ((int)portraitTable[t][3]);
                  ((ScreenScaler)profiles.get(profileIndex)).fitToScreen(screenWidth, screenHeight, useScale);
                  break;
                }
              if (t == portraitTable.length)
                found = -1;
              else
                found = profileIndex;
            }
          }
          else
          {
            found = profileIndex;
          }
          // A hit in the alternate table overwrites the content size set from the primary table,
          // also when the primary table had none. A miss sets found to -1 even if the primary
          // table matched.
          if (GameSettings.useTwoAxisAutoAlign)
          {
            // A hit here overwrites the content size taken from the primary table, and fitToScreen
            // runs again with the alternate size.
            if (screenWidth > screenHeight)
            {
              int t;
              for (t = 0; t < landscapeTableAlt.length; t++)
                if ((landscapeTableAlt[t][0] == screenWidth) && (landscapeTableAlt[t][1] == screenHeight))
                {
                  ((ScreenScaler)profiles.get(profileIndex)).contentWidth = ((int)landscapeTableAlt[t][2]);
                  ((ScreenScaler)profiles.get(profileIndex)).contentHeight = ((int)landscapeTableAlt[t][3]);
                  ((ScreenScaler)profiles.get(profileIndex)).fitToScreen(screenWidth, screenHeight, useScale);
                  break;
                }
              if (t == landscapeTableAlt.length)
                found = -1;
              else
                found = profileIndex;
            }
            else
            {
              int t;
              for (t = 0; t < portraitTableAlt.length; t++)
                if ((portraitTableAlt[t][0] == screenWidth) && (portraitTableAlt[t][1] == screenHeight))
                {
                  ((ScreenScaler)profiles.get(profileIndex)).contentWidth = ((int)portraitTableAlt[t][2]);
                  ((ScreenScaler)profiles.get(profileIndex)).contentHeight = ((int)portraitTableAlt[t][3]);
                  ((ScreenScaler)profiles.get(profileIndex)).fitToScreen(screenWidth, screenHeight, useScale);
                  break;
                }
              if (t == portraitTableAlt.length)
                found = -1;
              else
                found = profileIndex;
            }
          }
          // Without a table entry the canvas size is computed instead.
          if ((found != -1) || (profileIndex == -1) || (!fitCanvas(screenWidth, screenHeight, 800, 480, 888, 630, 854, false, profileIndex, useScale)))
            profileIndex = found;
        }
        if (profileIndex >= 0)
        {
          checkScr = "MultipleScreen AUTO ALIGNMENT  " + profileIndex;
          return profileIndex;
        }
      }
      // The fallback scales each axis on its own with no tolerance check, so a profile may be
      // stretched to fill the screen and its offsets come out near zero. It also resets the
      // content size to the base size, replacing any value set by the tables or fitCanvas.
      for (int i = 0; i < profiles.size(); i++)
      {
        ScreenScaler scaler = (ScreenScaler)profiles.get(i);
        int targetWidth;
        int targetHeight;
        if ((w > h) && (scaler.width > scaler.height) || (w < h) && (scaler.width < scaler.height))
        {
          targetHeight = h;
          targetWidth = w;
        }
        else
        {
          targetHeight = w;
          targetWidth = h;
        }
        if (useScale)
        {
          scaler.scaleX = (float)targetWidth / scaler.width;
          scaler.scaleY = (float)targetHeight / scaler.height;
        }
        else
        {
          scaler.scaleX = 1.0F;
          scaler.scaleY = 1.0F;
        }
        Math.abs(scaler.scaleX - scaler.scaleY);
        float tolerance = scaleTolerance;
        scaler.translateX = (int)((targetWidth - scaler.width * scaler.scaleX) / 2.0F);
        scaler.translateY = (int)((targetHeight - scaler.height * scaler.scaleY) / 2.0F);
        scaler.contentWidth = scaler.width;
        scaler.contentHeight = scaler.height;
        String setToNoQualityLog = "setToNoQuality " + scaler.name + " W=" + scaler.width + " H=" + scaler.height + " SW=" + scaler.scaleX + " SH=" + scaler.scaleY + " TX=" + scaler.translateX + " TY=" + scaler.translateY;
      }
      // Choose the profile that leaves the smallest unused screen area.
      profileIndex = -1;
      // Starts from the full screen area. The first profile is always taken, and a later one
      // replaces it only when its unused area is strictly smaller, so ties keep the earlier
      // profile. With useScale the scaled area is about the screen area, leaving roughly 0 for
      // each profile.
      int unusedArea = w * h;
      for (int i = 0; i < profiles.size(); i++)
        if ((profileIndex == -1) || (unusedArea > w * h - (int)(((ScreenScaler)profiles.get(i)).width * ((ScreenScaler)profiles.get(i)).scaleX * ((ScreenScaler)profiles.get(i)).height * ((ScreenScaler)profiles.get(i)).scaleY)))
        {
          unusedArea = w * h - (int)(((ScreenScaler)profiles.get(i)).width * ((ScreenScaler)profiles.get(i)).scaleX * ((ScreenScaler)profiles.get(i)).height * ((ScreenScaler)profiles.get(i)).scaleY);
          profileIndex = i;
        }
      if (profileIndex < 0)
        profileIndex = -1;
    }
    return profileIndex;
  }

  private static String getDeviceModel()
  {
    return android.os.Build.MODEL;
  }

  /**
   * Diagonal in inches from the pixel count divided by dots per inch on each axis. A 1080x1920
   * screen at 480 dpi gives 2.25 and 4 inches, a diagonal of about 4.59.
   */
  private static double getScreenInches()
  {
    DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
    double inches = Math.sqrt(Math.pow(metrics.widthPixels / metrics.xdpi, 2.0D) + Math.pow(metrics.heightPixels / metrics.ydpi, 2.0D));
    String screenInch = "Screen inch of devices : " + inches;
    return inches;
  }

  /**
   * Returns the platform navigation bar height in pixels, or 0.
   */
  private static int getNavigationBarHeight()
  {
    // The listed models report no bar. The match is a substring test, so any model name containing
    // one of these strings counts.
    if ((getDeviceModel().indexOf("R960") >= 0) || (getDeviceModel().indexOf("HTC One X") >= 0) || (getDeviceModel().indexOf("STARTRAIL 4") >= 0) || (getDeviceModel().indexOf("C1905") >= 0) || (getDeviceModel().indexOf("C2104") >= 0) || (getDeviceModel().indexOf("C2105") >= 0) || (getDeviceModel().indexOf("N861") >= 0) || (getDeviceModel().indexOf("D5303") >= 0) || (getDeviceModel().indexOf("ONE TOUCH 6012A") >= 0))
      return 0;
    int result = 0;
    // getIdentifier returns 0 when the platform defines no such dimension, which leaves the result
    // at 0.
    int resourceId = activity.getResources().getIdentifier("navigation_bar_height", "dimen", "android");
    if (resourceId > 0)
      result = activity.getResources().getDimensionPixelSize(resourceId);
    return result;
  }
}
