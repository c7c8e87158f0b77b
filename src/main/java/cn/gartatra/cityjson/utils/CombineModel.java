/*
 * Chooses how combining handles a city object id that is already present.
 */
package cn.gartatra.cityjson.utils;

/**
 * REPLACE hands the object to addCityObject again; APPEND merges children, parents, unset
 * attributes and geometries into the existing object.
 */
public enum  CombineModel {
    REPLACE,
    APPEND
}
