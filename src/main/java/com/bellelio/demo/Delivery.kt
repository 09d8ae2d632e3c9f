/*
 * Defines a closed set of three delivery options: Single, Double and Blue.
 */
package com.bellelio.demo

enum class Delivery { Single, Double, Blue }
