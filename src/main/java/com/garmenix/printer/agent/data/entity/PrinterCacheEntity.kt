/*
 * Defines the Room table "printers", caching one printer's settings per agent: network or USB
 * connection details, text encoding and layout, cut, drawer, copies, template JSON and render
 * mode.
 */
package com.garmenix.printer.agent.data.entity

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * agentId is the primary key, so each agent holds at most one row. The Kotlin default values apply
 * only when the class is built in code and do not become column defaults in the table.
 */
@Entity(tableName = "printers")
data class PrinterCacheEntity(
    @PrimaryKey val agentId: String,
    val uuid: String?,       // 打印机 UUID
    val name: String,
    val type: String,
    val role: String,
    val ip: String?,
    val port: Int?,
    val vid: String?,        // USB 厂商 ID
    val pid: String?,        // USB 产品 ID
    val mac: String? = null, // MAC 地址
    val encoding: String,
    val characterCodeTable: Int? = null, // 字符代码表
    val widthCols: Int,
    val paperWidth: String,
    val cutType: String?,
    val openDrawer: Boolean = false,
    val copies: Int,
    val templateJson: String?,
    val renderMode: String = "text",
    val updatedAt: Long
)
