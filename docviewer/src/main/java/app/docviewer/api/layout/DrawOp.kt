package app.docviewer.api.layout

/** A paint operation of a laid-out item. */
interface DrawOp
