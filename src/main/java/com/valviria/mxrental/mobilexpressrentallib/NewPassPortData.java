package com.valviria.mxrental.mobilexpressrentallib;

/**
 * One passport print option of the studio passport screen: the same fields and defaults as
 * PassPortOptionCrop's PassPortData.
 */
public class NewPassPortData extends PassPortOptionCrop.PassPortData {
}
