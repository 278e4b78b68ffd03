<html><body><h2>PrileLia account</h2><p>The stand-in's account page (stubs/server/files): no licence is sold here.</p></body></html>
