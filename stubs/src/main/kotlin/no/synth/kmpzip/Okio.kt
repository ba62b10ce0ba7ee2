// Stand-in for no.synth.kmpzip's okio adapter, which no registry here serves: hands on to okio.
package no.synth.kmpzip.okio

import java.io.InputStream
import okio.Source
import okio.source

fun InputStream.asSource(): Source = source()
