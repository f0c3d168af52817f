"""Stand-in for the app's catalogue server, which can't be had here: serves the two addresses the
app fetches (the "fine" catalogue and the "real" API key) on localhost from catalog.json beside it.
Start: python3 stubs/catalog_server.py (port 8642, the port the app's addresses name); stop with Ctrl-C."""
import base64, json, os, secrets
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

CATALOG = json.load(open(os.path.join(os.path.dirname(os.path.abspath(__file__)), 'catalog.json')))
API_KEY = secrets.token_hex(16)


def fine():
    music = []
    for song in CATALOG['music']:
        song = dict(song)
        # The app's protocol: a song's address travels as Base64 written backwards.
        song['path'] = base64.b64encode(song.pop('url').encode()).decode()[::-1]
        music.append(song)
    return {'music': music, 'video': [{'id': v} for v in CATALOG['video']],
            'keywords': [{'term': t} for t in CATALOG['keywords']]}


class Handler(BaseHTTPRequestHandler):
    def do_GET(self):
        routes = {'/fine': fine, '/real': lambda: [{'apikey': API_KEY}]}
        if self.path not in routes:
            self.send_error(404)
            return
        body = json.dumps(routes[self.path]()).encode()
        self.send_response(200)
        self.send_header('Content-Type', 'application/json')
        self.send_header('Content-Length', str(len(body)))
        self.end_headers()
        self.wfile.write(body)


if __name__ == '__main__':
    ThreadingHTTPServer(('localhost', 8642), Handler).serve_forever()
