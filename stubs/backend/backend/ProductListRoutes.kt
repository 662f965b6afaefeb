// Stand-in for the static product-list documents that ticketing loads (a content server is not rebuilt
// here): GET /productlists/<name>.json?_<epochSeconds> answers the list kept as data in
// stubs/backend/data/productlist_<name>.json, in the {"Products":[…]} form ProductListModule reads.
// Products past their ProductValidUntil stay in the document; the app drops them itself.
// The init arguments name them: directProductListUrl = "$BACKEND/productlists/direct.json",
// fromTripProductListUrl = "$BACKEND/productlists/trip.json".
package backend

import java.io.File

class ProductListRoutes(
    private val dataDir: File = File(System.getProperty("user.dir"), "stubs/backend/data"),
) : Routes("/productlists/") {
    override fun handle(request: Request): Response {
        if (request.method != "GET") return Response.text(405, "Only GET")
        val name = request.path.removePrefix(prefix).removeSuffix(".json")
        val file = File(dataDir, "productlist_$name.json")
        if (name.contains('/') || !file.isFile) return Response.text(404, "No product list $name")
        return Response(200, file.readBytes(), "application/json")
    }
}
