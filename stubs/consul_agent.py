"""Stand-in for a Consul agent's HTTP API, for runs and tests where no Consul agent can be installed.
It serves only PUT /v1/catalog/register and prints each accepted registration on one line.
Start: python3 stubs/consul_agent.py [port]   (port 8500 by default, on localhost)"""
import json
import sys
from http.server import BaseHTTPRequestHandler, HTTPServer

REGISTER = "/v1/catalog/register"


class Agent(BaseHTTPRequestHandler):
    def answer(self, code, text):
        body = text.encode()
        self.send_response(code)
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def do_PUT(self):
        if self.path != REGISTER:
            return self.other()
        body = self.rfile.read(int(self.headers.get("Content-Length", 0)))
        try:
            reg = json.loads(body)
        except ValueError as e:
            return self.answer(400, "Request decode failed: %s" % e)
        service = reg.get("Service") or {}
        if not service.get("ID"):
            service["ID"] = service.get("Service", "")
        print("registered node=%s address=%s id=%s service=%s tags=%s port=%s" % (
            reg.get("Node"), reg.get("Address"), service.get("ID"), service.get("Service"),
            json.dumps(service.get("Tags")), service.get("Port")), flush=True)
        self.answer(200, "true")

    def other(self):
        if self.path != REGISTER:
            return self.answer(404, "404 page not found")
        self.answer(405, "method not allowed")

    do_GET = do_POST = do_DELETE = other

    def log_message(self, *args):
        pass


if __name__ == "__main__":
    server = HTTPServer(("127.0.0.1", int(sys.argv[1]) if len(sys.argv) > 1 else 8500), Agent)
    print("consul stand-in listening on port %d" % server.server_address[1], flush=True)
    server.serve_forever()
