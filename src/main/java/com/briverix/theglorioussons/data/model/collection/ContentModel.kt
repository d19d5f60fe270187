/*
 * Empty abstract base type that ProfileModelLite extends; it declares no members.
 */
package com.briverix.theglorioussons.data.model.collection

abstract class ContentModel {
}
