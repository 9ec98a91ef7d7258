#!/usr/bin/env python3
# Stand-in for the AAA registration script (an outside program that can't be had here): registers
# the application named by -a by provisioning its AAA-TLS identity stores under
# $APOLLO_STARTUP_ENVIRONMENT_ROOT with standin.AaaAgent from the jar named by $CATVET_JAR.
import argparse
import os
import subprocess
import sys

parser = argparse.ArgumentParser(description="Register an application with AAA (stand-in)")
parser.add_argument("-a", dest="application", required=True)
args = parser.parse_args()
root = os.environ.get("APOLLO_STARTUP_ENVIRONMENT_ROOT")
jar = os.environ.get("CATVET_JAR")
if not root or not jar:
    sys.exit("register_with_aaa: set APOLLO_STARTUP_ENVIRONMENT_ROOT and CATVET_JAR")
sys.exit(subprocess.call(["java", "-cp", jar, "standin.AaaAgent", root, args.application]))
