variable "region" {
  default = "eu-west-1"
}

locals {
  name = "app-${var.region}"
}

module "net" {
  source = "./modules/net"
  cidr   = "10.0.0.0/16"
}

module "dns" {
  source = "example/dns/aws"
}

resource "aws_instance" "web" {
  count  = 2
  subnet = module.net.subnet_id
  zone   = module.dns.zone_id
  name   = "${local.name}-${count.index}"
}
