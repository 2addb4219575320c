/*
 * Adds CORS headers to responses and answers preflight requests itself. Any origin is allowed on
 * every response.
 */
package talnevo.filters

import javax.servlet.FilterChain
import javax.servlet.annotation.WebFilter
import javax.servlet.http.HttpFilter
import javax.servlet.http.HttpServletRequest
import javax.servlet.http.HttpServletResponse

@WebFilter(urlPatterns = ["*"], filterName = "CORSFilter")
class CORSFilter : HttpFilter() {
    override fun doFilter(req: HttpServletRequest, res: HttpServletResponse, chain: FilterChain) {
        res.setHeader("Access-Control-Allow-Origin", "*")
        // A preflight OPTIONS request gets the allowed methods and the Authorization header, then
        // returns without reaching any servlet.
        if (req.method == "OPTIONS") {
            res.setHeader("Access-Control-Allow-Methods", "GET, POST, PUT, DELETE")
            res.setHeader("Access-Control-Allow-Headers", "Authorization")
            return
        }
        chain.doFilter(req, res)
    }
}
