/*
 * Declares one empty public class with no members or supertype.
 */
package com.cyvazo.android.util.logging

/**
 * Backticks let the name keep its dollar signs.
 */
public /* synthetic */ class `RenderingHistogramUtil$Histogram$$ExternalSyntheticBackport0`
