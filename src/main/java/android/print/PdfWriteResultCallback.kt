package android.print

// Declared in android.print so it can subclass WriteResultCallback, whose constructor is package-private.
class PdfWriteResultCallback : PrintDocumentAdapter.WriteResultCallback()
