package com.lorvirix.axon.cs

/**
 * Layout steps share one mutable task context through csTaskHelper.
 */
internal interface CSLayoutStep {
    /**
     * Mutable helper object to pass context through the layout hierarchy
     */
    var csTaskHelper: CSTaskHelper?
}
