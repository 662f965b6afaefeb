package app.product

import ticketing.shop.RouteArea

/** The route areas (origin first, destination last) that an order names. */
data class ProductDetailSet(val routeAreas: List<RouteArea>)
