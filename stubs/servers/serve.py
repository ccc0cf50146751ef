#!/usr/bin/env python3
"""Stand-in for the two web servers the app reads from, run on this machine as an HTTP proxy:
a run points the app's JVM at it with -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=<port>.

- Files server (Location_Input_Class.fileURLDir): answers each file that lies in files/ beside
  this script, and 404 for any other.
- GeoidEval (RequestGeoidEval): answers EGM96 heights in the page's EGM2008 row, interpolated
  bilinearly in the EGM96 15' grid egm96_15.gtx of Debian's proj-data.

Start: python3 stubs/servers/serve.py [port]   (8080 when left out, 0 for a free one; it prints
the port it listens on)
"""
import http.server
import os
import struct
import sys
import urllib.parse

FILES = os.path.join(os.path.dirname(os.path.abspath(__file__)), "files")
GRID = "/usr/share/proj/egm96_15.gtx"


def geoid_height(lat, lon):
    """Bilinear in the GTX grid: a big-endian header (south-west corner, steps in degrees, rows,
    columns), then float32 heights row by row from the south, each row from the west."""
    with open(GRID, "rb") as grid:
        lat0, lon0, dlat, dlon, rows, cols = struct.unpack(">4d2i", grid.read(40))

        def node(r, c):
            grid.seek(40 + 4 * (r * cols + c % cols))
            return struct.unpack(">f", grid.read(4))[0]

        y = (lat - lat0) / dlat
        x = ((lon - lon0) % 360) / dlon
        r, c = min(int(y), rows - 2), int(x)
        fy, fx = y - r, x - c
        return ((1 - fy) * ((1 - fx) * node(r, c) + fx * node(r, c + 1))
                + fy * ((1 - fx) * node(r + 1, c) + fx * node(r + 1, c + 1)))


class Handler(http.server.BaseHTTPRequestHandler):
    def do_GET(self):
        url = urllib.parse.urlsplit(self.path)
        if url.path.endswith("/GeoidEval"):
            lat, lon = map(float, urllib.parse.parse_qs(url.query)["input"][0].split())
            body = ("<html><body>\n<a href=\"egm96\">EGM2008</a> = %.4f\n</body></html>\n"
                    % geoid_height(lat, lon)).encode()
        else:
            name = url.path.lstrip("/")
            if "/" in name or not os.path.isfile(os.path.join(FILES, name)):
                return self.send_error(404)
            with open(os.path.join(FILES, name), "rb") as f:
                body = f.read()
        self.send_response(200)
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)


if __name__ == "__main__":
    server = http.server.ThreadingHTTPServer(("127.0.0.1", int(sys.argv[1]) if len(sys.argv) > 1 else 8080), Handler)
    print(server.server_address[1], flush=True)
    server.serve_forever()
