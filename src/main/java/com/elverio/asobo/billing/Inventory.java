package com.elverio.asobo.billing;

import java.util.ArrayList;
import java.util.List;

/** The purchases Play's billing service reports as owned. */
public class Inventory {
    final List<Purchase> mPurchases = new ArrayList<>();

    @Override
    public String toString() { return "Inventory" + mPurchases; }
}
