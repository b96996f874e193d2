/*
 * Formats the current moment as text: the Date's default string for "SYSTEM", epoch milliseconds
 * for "POSIX", otherwise a SimpleDateFormat pattern, by default yyyyMMdd.HHmmss.
 */
package edu.lorvero.text

object timestamp {

    def apply( format:String="yyyyMMdd.HHmmss" ) = {

        // get the current time
        val current_time = java.util.Calendar.getInstance().getTime()

        // format it accordingly
        if (format == "SYSTEM" ) {
            current_time.toString
        } else if ( format == "POSIX" ) {
            // Milliseconds since the epoch in decimal, so one second after the epoch gives "1000".
            java.lang.Long.toString( current_time.getTime() )
        } else {
            // An invalid pattern makes this constructor throw IllegalArgumentException, and output
            // uses the default time zone and locale.
            val formatter = new java.text.SimpleDateFormat( format )
            formatter.format( current_time )
        }

    }

}
