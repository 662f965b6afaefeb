package app.product

/**
 * Order generator of the "swt" tariff: its options (start/end stop, route areas, origin and target zone,
 * product number) are the ones the base generator maps, so it keeps the base order.
 */
class SwtProductMapper : OrderGenerator()
