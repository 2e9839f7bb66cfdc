package com.garmenix.printer.agent.poller

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

// token 외의 필드는 선택 — 기본값(null)은 인코더 설정에 따라 생략될 수 있다.
@Serializable
data class ClaimRequest(
    val token: String,
    @SerialName("device_name") val deviceName: String? = null,
    val platform: String? = null,
    val version: String? = null,
    @SerialName("lan_ip") val lanIp: String? = null,
    @SerialName("lan_port") val lanPort: Int? = null,

    val uuid: String? = null,
)
