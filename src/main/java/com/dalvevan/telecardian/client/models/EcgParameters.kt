/*
 * Models an ECG analysis result as nested kotlinx.serialization data classes, so one payload
 * decodes into typed groups: interval timings, per-lead amplitudes and signals keyed by string,
 * heart rate variability, band powers, summary scores and three lists of inference codes. The
 * outer class gives every property a default, so an absent group simply stays null.
 */
package com.dalvevan.telecardian.client.models

import kotlinx.serialization.Serializable

/**
 * Because every constructor parameter here has a default, a payload with none of these keys still
 * decodes, with detectorCode falling back to 0.
 */
@Serializable
data class EcgParameters(
  val timeParameters: TimeParameters? = null,
  val amplitudes: Map<String, Amplitudes>? = null,
  val signals: Map<String, Signal>? = null,
  val hrvParameters: HrvParameters? = null,
  val frequency: Frequency? = null,
  val summary: Summary? = null,
  val gpimxInference: GpimxInference? = null,
  val detectorCode: Int = 0,
  val processingId: String = ""
) {
  @Serializable
  data class TimeParameters(
    val qrsWidth: Int? = null,
    val axisAngle: Int? = null,
    val pp: Int? = null,
    val pq: Int? = null,
    val pr: Int? = null,
    val qt: Int? = null,
    val qtc: Int? = null,
    val qtcf: Int? = null,
  )

  /**
   * No property here has a default, so under default Json settings each key must be present, even
   * when its value is null.
   */
  @Serializable
  data class Amplitudes(
    val lead: String,
    val leadCode: Int?,
    val p: Int?,
    val q: Int?,
    val r: Int?,
    val s: Int?,
    val t: Int?,
    val j: Int?,
    val j20: Int?,
    val j40: Int?,
    val j60: Int?,
    val j80: Int?,
  )

  /**
   * Properties are var, so a decoded signal can be edited in place; the samples are held as a
   * List<Int>.
   */
  @Serializable
  data class Signal(
    val leadCode: Int?,
    var sampleRate: Float,
    var units: String?,
    var lead: String,
    var data: List<Int>?,
    var signalQualityIndex: Float?,
  )

  @Serializable
  data class HrvParameters(
    var averageMrr: Int? = null,
    var modeNn: Int? = null,
    var sdnn: Int? = null,
    var sdarr: Int? = null,
    var cv: Float? = null,
    var averageHr: Int? = null,
    var minHr: Int? = null,
    var maxHr: Int? = null,
    var sdsd: Int? = null,
    var rmssd: Int? = null,
    var pnn50: Float? = null,
    var iars: Int? = null,
    var stressIndex: Int? = null,
  )

  /**
   * One Power shape is reused for every band in Frequency, each band carrying three measures.
   */
  @Serializable
  data class Power(
    var powerMs: Float?,
    var powerPercent: Float?,
    var powerNu: Float?,
  )

  @Serializable
  data class Frequency(
    var total: Power?,
    var vlf: Power?,
    var lf: Power?,
    var hf: Power?,
    var lfhf: Power?,
    var vlfhf: Power?,
    var ic: Power?,
  )

  @Serializable
  data class Summary(
    var overall: Int?,
    var emotional: Int?,
    var arrhythmia: Int?,
    var energy: Int?,
    var stamina: Int?,
    var myocardium: Int?,
    var heartRisk: Int?,
    var ageFrom: Int?,
    var ageTo: Int?,
    var stress: Int?,
  )

  @Serializable
  data class GpimxInference(
    var syndromic_codes: List<GpimxSyndromicCode>,
    var minnesota_codes: List<GpimxMinnesotaCode>,
    var seattle_codes: List<GpimxSeattleCode>,
  )

  @Serializable
  data class GpimxSyndromicCode(
    var code: Int?,
    var section: String?,
    var abnormality: String?,
  )

  @Serializable
  data class GpimxMinnesotaCode(
    var code_id: Int?,
    var code: String?,
    var section: String?,
    var site: String?,
    var abnormality: String?,
  )

  @Serializable
  data class GpimxSeattleCode(
    var code_id: Int?,
    var code: String?,
    var name: String?,
    var abnormality: String?,
  )
}
