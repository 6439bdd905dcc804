// Preloaded into the S3 stand-in (s3rver) by services.sh. Node closes an idle keep-alive connection after 5 s, but the
// MinIO client (OkHttp) reuses a pooled connection without checking it until it has been idle for 10 s, so a request
// sent 5 to 10 s after the previous one met a closed connection ("unexpected end of stream"). Idle connections are
// kept for a minute instead, as an S3 server does.
const http = require('http');

const listen = http.Server.prototype.listen;
http.Server.prototype.listen = function (...args) {
  this.keepAliveTimeout = 60000;
  this.headersTimeout = 61000;
  return listen.apply(this, args);
};
